/*
 * A Spark aggregate that collects a double value and a long time from each row and returns a
 * scaled trend slope for the group. Values and times are appended in pairs, and a zero value is
 * stored as DEFAULT_FEC. The last non-blank parameter string and separator are kept alongside
 * them. evaluate parses the parameters, skips the leading block, and returns null when data is
 * missing or the count is below a threshold. Otherwise it smooths the values with
 * expWeightedMovingAve and scales calcSlope of the result.
 */
package com.huawei.cloudsop.networkalgorithmcbb.optical.udafs.och;

import com.google.common.collect.Lists;
import com.huawei.cloudsop.networkalgorithmcbb.common.UdafCommonMethod;
import com.huawei.cloudsop.networkalgorithmcbb.optical.algorithms.AlgorithmForLightPerformance;
import com.huawei.cloudsop.networkalgorithmcbb.optical.algorithms.ManualParasParser;
import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * Registered as the SQL operator NIcalcTrendFeatureForOch, run on Spark.
 */
@TQLOperator(name = "NIcalcTrendFeatureForOch", type = OperatorType.SPARK)
public class TrendFeatureForOch extends UdafCommonMethod {
    private static final long serialVersionUID = 6139020617511386798L;

    /**
     * Stored in place of any value that is exactly zero.
     */
    private static final Double DEFAULT_FEC = 13D;

    @Override
    public StructType inputSchema() {
        List<StructField> fields = Lists.newArrayList();
        fields.add(DataTypes.createStructField("valueTFFOch", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("timeIdTFFOch", DataTypes.LongType, true));
        fields.add(DataTypes.createStructField("manualParasTFFOch", DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("splitRexMTFFOch", DataTypes.StringType, true));
        return DataTypes.createStructType(fields);
    }

    @Override
    public StructType bufferSchema() {
        List<StructField> fields = Lists.newArrayList();
        fields.add(DataTypes.createStructField("dataListTFFOch", DataTypes.createArrayType(DataTypes.DoubleType, true),
                true));
        fields.add(DataTypes.createStructField("timeListTFFOch", DataTypes.createArrayType(DataTypes.LongType, true),
                true));
        fields.add(DataTypes.createStructField("manualParasTFFOch", DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("splitRexMTFFOch", DataTypes.StringType, true));
        return DataTypes.createStructType(fields);
    }

    @Override
    public DataType dataType() {
        return DataTypes.DoubleType;
    }

    @Override
    public boolean deterministic() {
        return true;
    }

    @Override
    public void initialize(MutableAggregationBuffer ochTFBuffer) {
        ochTFBuffer.update(0, new ArrayList<Double>());
        ochTFBuffer.update(1, new ArrayList<Long>());
        ochTFBuffer.update(2, "");
        ochTFBuffer.update(3, "");
    }

    @Override
    public void update(MutableAggregationBuffer ochTFBuffer, Row data) {
        // A value and its time are appended together or not at all, so both lists stay paired by
        // index.
        if (isRowDataEffective(data, 0) && isRowDataEffective(data, 1)) {
            List<Double> tempValues = new ArrayList<>(ochTFBuffer.getList(0));
            // Example: inputs 0.0 and 12.5 are stored as 13.0 and 12.5.
            if (data.getDouble(0) == 0D) {
                tempValues.add(DEFAULT_FEC);
            } else {
                tempValues.add(data.getDouble(0));
            }
            ochTFBuffer.update(0, tempValues);
            List<Long> tempTimes = new ArrayList<>(ochTFBuffer.getList(1));
            tempTimes.add(data.getLong(1));
            ochTFBuffer.update(1, tempTimes);
        }
        // Strings are taken from any row, even one whose numbers were rejected, and the last
        // non-blank value wins.
        if (!StringUtils.isBlank(data.getString(2))) {
            ochTFBuffer.update(2, data.getString(2));
        }
        if (!StringUtils.isBlank(data.getString(3))) {
            ochTFBuffer.update(3, data.getString(3));
        }
    }

    @Override
    public void merge(MutableAggregationBuffer ochTFBuffer, Row ochTFBufferMerge) {
        // Both lists are concatenated in the same order to keep value and time pairs aligned;
        // incoming non-blank strings overwrite this buffer's.
        if (!ochTFBufferMerge.isNullAt(0) && !ochTFBufferMerge.isNullAt(1)) {
            List<Double> incrementalData = new ArrayList<>(ochTFBuffer.getList(0));
            incrementalData.addAll(ochTFBufferMerge.getList(0));
            ochTFBuffer.update(0, incrementalData);
            List<Long> incrementalData1 = new ArrayList<>(ochTFBuffer.getList(1));
            incrementalData1.addAll(ochTFBufferMerge.getList(1));
            ochTFBuffer.update(1, incrementalData1);
        }
        if (!StringUtils.isBlank(ochTFBufferMerge.getString(2))) {
            ochTFBuffer.update(2, ochTFBufferMerge.getString(2));
        }
        if (!StringUtils.isBlank(ochTFBufferMerge.getString(3))) {
            ochTFBuffer.update(3, ochTFBufferMerge.getString(3));
        }
    }

    @Override
    public Object evaluate(Row ochTFBuffer) {
        List<Double> manualParas = ManualParasParser.getManualParas(ochTFBuffer.getString(2), ochTFBuffer.getString(3));
        // -2.0 marks an unparsable parameter string, as distinct from null, which marks missing or
        // too little data.
        if (null == manualParas) {
            return -2.0;
        }
        // the trend parameters follow the score model parameters
        int scoreParasLength = manualParas.get(0).intValue() + 4;
        // Example: a first parsed value of 3 gives an offset of 7, so params index 1 is
        // manualParas index 8; the indexes 1, 2, 3 and 6 below count from this offset.
        List<Double> params = manualParas.subList(scoreParasLength, manualParas.size());
        // An empty list or a blank parameter string yields null.
        if (null == ochTFBuffer.getList(0) || ochTFBuffer.getList(0).size() == 0 || null == ochTFBuffer.getList(1)
                || ochTFBuffer.getList(1).size() == 0 || StringUtils.isBlank(ochTFBuffer.getString(2)) || StringUtils
                .isBlank(ochTFBuffer.getString(3))) {
            return null;
        }
        // trendFeature
        Double threshold = params.get(6);
        List<Double> values = new ArrayList<>(ochTFBuffer.getList(0));
        List<Long> times = new ArrayList<>(ochTFBuffer.getList(1));

        // The list sizes are compared with a double threshold, so a threshold of 5.0 needs at
        // least five stored values.
        if (values.size() < threshold || times.size() < threshold) {
            return null;
        }
        // params[1] is passed as alpha, and params[2] is truncated to an int and passed as round.
        Double alpha = params.get(1);
        Integer round = params.get(2).intValue();

        // Values are smoothed with their times before the slope is taken, and the slope is
        // multiplied by params[3].
        List<Double> filterValues = AlgorithmForLightPerformance.expWeightedMovingAve(values, times, alpha, round);
        return AlgorithmForLightPerformance.calcSlope(filterValues) * params.get(3);
    }
}
