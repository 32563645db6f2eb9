/*
 * A Spark aggregate that builds a scaled trend slope from paired double values and long times,
 * with the last non-blank parameter string and separator kept alongside them. A zero value is
 * stored as DEFAULT_FEC, and value and time are appended together so both lists stay aligned.
 * evaluate parses the parameters with ManualParasParser, skips the leading block, and returns null
 * when data is missing or too short. Otherwise it smooths the values with expWeightedMovingAve and
 * scales calcSlope of the result. It reads the same parameter block as TrendFeatureForOch but
 * takes round from a different index.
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
 * Registered as the SQL operator NIcalcTrendFeatureShortForOch, run on Spark.
 */
@TQLOperator(name = "NIcalcTrendFeatureShortForOch", type = OperatorType.SPARK)
public class TrendFeatureShortForOch extends UdafCommonMethod {
    private static final long serialVersionUID = 8240487617238194086L;

    /**
     * Stored in place of any value that is exactly zero.
     */
    private static final Double DEFAULT_FEC = 13D;

    @Override
    public StructType inputSchema() {
        List<StructField> fields = Lists.newArrayList();
        fields.add(DataTypes.createStructField("valueTFSOch", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("timeIdTFSOch", DataTypes.LongType, true));
        fields.add(DataTypes.createStructField("manualParasTFSOch", DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("splitRexMTFSOch", DataTypes.StringType, true));
        return DataTypes.createStructType(fields);
    }

    @Override
    public StructType bufferSchema() {
        List<StructField> fields = Lists.newArrayList();
        fields.add(DataTypes.createStructField("dataListTFSOch", DataTypes.createArrayType(DataTypes.DoubleType, true),
                true));
        fields.add(DataTypes.createStructField("timeListTFSOch", DataTypes.createArrayType(DataTypes.LongType, true),
                true));
        fields.add(DataTypes.createStructField("manualParasTFSOch", DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("splitRexMTFSOch", DataTypes.StringType, true));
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
    public void initialize(MutableAggregationBuffer ochTFSBuffer) {
        ochTFSBuffer.update(0, new ArrayList<Double>());
        ochTFSBuffer.update(1, new ArrayList<Long>());
        ochTFSBuffer.update(2, "");
        ochTFSBuffer.update(3, "");
    }

    @Override
    public void update(MutableAggregationBuffer ochTFSBuffer, Row data) {
        // Both columns must pass isRowDataEffective, or neither the value nor its time is stored.
        if (isRowDataEffective(data, 0) && isRowDataEffective(data, 1)) {
            List<Double> tempValues = new ArrayList<>(ochTFSBuffer.getList(0));
            // Example: inputs 0.0 and 11.0 are stored as 13.0 and 11.0.
            if (data.getDouble(0) == 0D) {
                tempValues.add(DEFAULT_FEC);
            } else {
                tempValues.add(data.getDouble(0));
            }
            ochTFSBuffer.update(0, tempValues);
            List<Long> tempTimes = new ArrayList<>(ochTFSBuffer.getList(1));
            tempTimes.add(data.getLong(1));
            ochTFSBuffer.update(1, tempTimes);
        }
        // Strings are taken from any row, and the last non-blank value seen wins.
        if (!StringUtils.isBlank(data.getString(2))) {
            ochTFSBuffer.update(2, data.getString(2));
        }
        if (!StringUtils.isBlank(data.getString(3))) {
            ochTFSBuffer.update(3, data.getString(3));
        }
    }

    @Override
    public void merge(MutableAggregationBuffer ochTFSBuffer, Row ochTFSBufferMerge) {
        // The lists are concatenated in the same order, so value and time pairs stay aligned;
        // incoming non-blank strings replace this buffer's.
        if (!ochTFSBufferMerge.isNullAt(0) && !ochTFSBufferMerge.isNullAt(1)) {
            List<Double> incrementalData = new ArrayList<>(ochTFSBuffer.getList(0));
            incrementalData.addAll(ochTFSBufferMerge.getList(0));
            ochTFSBuffer.update(0, incrementalData);
            List<Long> incrementalData1 = new ArrayList<>(ochTFSBuffer.getList(1));
            incrementalData1.addAll(ochTFSBufferMerge.getList(1));
            ochTFSBuffer.update(1, incrementalData1);
        }
        if (!StringUtils.isBlank(ochTFSBufferMerge.getString(2))) {
            ochTFSBuffer.update(2, ochTFSBufferMerge.getString(2));
        }
        if (!StringUtils.isBlank(ochTFSBufferMerge.getString(3))) {
            ochTFSBuffer.update(3, ochTFSBufferMerge.getString(3));
        }
    }

    @Override
    public Object evaluate(Row ochTFSBuffer) {
        List<Double> manualParas = ManualParasParser
                .getManualParas(ochTFSBuffer.getString(2), ochTFSBuffer.getString(3));
        if (null == manualParas) {
            // -2.0 marks an unparsable parameter string, while null below marks missing or too
            // little data.
            return -2.0;
        }
        // the trend parameters follow the score model parameters
        int scoreParasLength = manualParas.get(0).intValue() + 4;
        // Example: a first parsed value of 2 gives an offset of 6, so params index 3 is
        // manualParas index 9.
        List<Double> params = manualParas.subList(scoreParasLength, manualParas.size());

        // An empty value or time list, or a blank parameter string, yields null.
        if (null == ochTFSBuffer.getList(0) || ochTFSBuffer.getList(0).size() == 0 || null == ochTFSBuffer.getList(1)
                || ochTFSBuffer.getList(1).size() == 0 || StringUtils.isBlank(ochTFSBuffer.getString(2)) || StringUtils
                .isBlank(ochTFSBuffer.getString(3))) {
            return null;
        }
        // trendFeature
        Double threshold = params.get(6);
        List<Double> values = new ArrayList<>(ochTFSBuffer.getList(0));
        List<Long> times = new ArrayList<>(ochTFSBuffer.getList(1));

        // Example: a threshold of 4.0 with three stored values returns null.
        if (values.size() < threshold || times.size() < threshold) {
            return null;
        }
        // params[1] is alpha, and round is params[3] truncated to an int, the same element used as
        // the multiplier below.
        Double alpha = params.get(1);
        Integer round = params.get(3).intValue();

        // The values are smoothed with their times, and calcSlope works on the smoothed list.
        List<Double> filterValues = AlgorithmForLightPerformance.expWeightedMovingAve(values, times, alpha, round);
        // slope
        return AlgorithmForLightPerformance.calcSlope(filterValues) * params.get(3);
    }
}
