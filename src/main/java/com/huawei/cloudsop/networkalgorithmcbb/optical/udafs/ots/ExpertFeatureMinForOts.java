/*
 * Collects timed values for each group, together with a manual parameter string and its companion
 * string, and returns calcExpertScoreMin of those values, or null when the data is too thin.
 * update appends a value and its time only when isRowDataEffective accepts both, which keeps the
 * two lists the same length. merge concatenates partial lists and takes the incoming non-blank
 * strings. evaluate parses the manual parameters and slices out the score parameters. It then
 * reads a minimum count from them, an integer handed to getSortedRoundValues with the values and
 * times, and the argument for calcExpertScoreMin.
 */
package com.huawei.cloudsop.networkalgorithmcbb.optical.udafs.ots;

import com.google.common.collect.Lists;
import com.huawei.cloudsop.networkalgorithmcbb.common.CommonAlgorithm;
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
 * Calculate Minimum Expert Feature for OTS Running.
 *
 */
@TQLOperator(
        name = "NIcalcExpertFeatureMinForOts",
        type = OperatorType.SPARK)
public class ExpertFeatureMinForOts extends UdafCommonMethod {
    private static final long serialVersionUID = 3345541132057874271L;

    @Override
    public StructType inputSchema() {
        List<StructField> inputFields = Lists.newArrayList();
        inputFields.add(DataTypes.createStructField("valueEFMOts", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("manualParasEFMOts", DataTypes.StringType, true));
        inputFields.add(DataTypes.createStructField("splitRexEFMOts", DataTypes.StringType, true));
        inputFields.add(DataTypes.createStructField("timeEFMOts", DataTypes.LongType, true));
        return DataTypes.createStructType(inputFields);
    }

    @Override
    public StructType bufferSchema() {
        // Buffer slots mirror the input positions: the value list is at 0, the two strings at 1
        // and 2, and the time list at 3. This lets update use the same index on both sides.
        List<StructField> bufferFields = Lists.newArrayList();
        // 输入数值列表
        bufferFields.add(DataTypes.createStructField("efOtsDataListEFMOts",
                DataTypes.createArrayType(DataTypes.DoubleType, true), true));
        bufferFields.add(DataTypes.createStructField("manualParasEFMOts", DataTypes.StringType, true));
        bufferFields.add(DataTypes.createStructField("splitRexEFMOts", DataTypes.StringType, true));
        // 上述数据对应的采样时间点的集合
        bufferFields.add(DataTypes.createStructField("timeListEFMOts",
                DataTypes.createArrayType(DataTypes.LongType, true), true));
        return DataTypes.createStructType(bufferFields);
    }

    @Override
    public DataType dataType() {
        return DataTypes.DoubleType;
    }

    @Override
    public boolean deterministic() {
        return true;
    }

    /**
     * Empty lists let update and merge copy slots 0 and 3 on the first row, and the empty strings
     * count as blank, so update and merge treat them as not yet set.
     */
    @Override
    public void initialize(MutableAggregationBuffer otsEFMinBuffer) {
        otsEFMinBuffer.update(0, new ArrayList<>());
        otsEFMinBuffer.update(1,"");
        otsEFMinBuffer.update(2,"");
        otsEFMinBuffer.update(3, new ArrayList<>());
    }

    @Override
    public void update(MutableAggregationBuffer otsEfMinBuffer, Row data) {
        // A value and its time are added together or not at all, so index k of both lists
        // describes one sample.
        if (isRowDataEffective(data, 0) && isRowDataEffective(data, 3)) {
            List<Double> tempValues = new ArrayList<>(otsEfMinBuffer.getList(0));
            tempValues.add(data.getDouble(0));
            otsEfMinBuffer.update(0, tempValues);
            List<Long> tempTimes = new ArrayList<>(otsEfMinBuffer.getList(3));
            tempTimes.add(data.getLong(3));
            otsEfMinBuffer.update(3, tempTimes);
        }

        // Strings are read from every row, even rows whose sample was dropped, and the last
        // non-blank one seen is kept.
        if (!StringUtils.isBlank(data.getString(1))) {
            otsEfMinBuffer.update(1, data.getString(1));
        }
        if (!StringUtils.isBlank(data.getString(2))) {
            otsEfMinBuffer.update(2, data.getString(2));
        }
    }

    @Override
    public void merge(MutableAggregationBuffer otsEFMinBuffer, Row otsEFMinBufferMerge) {
        // Incoming values and times are appended after the current ones in the same order, which
        // preserves their pairing.
        if (!otsEFMinBufferMerge.isNullAt(0)) {
            List<Double> incrementalData = new ArrayList<>(otsEFMinBuffer.getList(0));
            incrementalData.addAll(otsEFMinBufferMerge.getList(0));
            otsEFMinBuffer.update(0, incrementalData);
        }
        // A non-blank incoming string replaces the current one, and a blank one leaves it as it
        // is.
        if (!StringUtils.isBlank(otsEFMinBufferMerge.getString(1))) {
            otsEFMinBuffer.update(1, otsEFMinBufferMerge.getString(1));
        }
        if (!StringUtils.isBlank(otsEFMinBufferMerge.getString(2))) {
            otsEFMinBuffer.update(2, otsEFMinBufferMerge.getString(2));
        }
        if (!otsEFMinBufferMerge.isNullAt(3)) {
            List<Long> incrementalData = new ArrayList<>(otsEFMinBuffer.getList(3));
            incrementalData.addAll(otsEFMinBufferMerge.getList(3));
            otsEFMinBuffer.update(3, incrementalData);
        }
    }

    @Override
    public Object evaluate(Row otsEFMinBuffer) {
        // Parsing happens before the emptiness checks, so a group whose parameters cannot be
        // parsed returns -2.0 even when it has no samples.
        List<Double> manualParas = ManualParasParser.getManualParas(otsEFMinBuffer.getString(1),
                otsEFMinBuffer.getString(2));
        if (null == manualParas) {
            return -2.0;
        }
        // score parameters follow the leading count and the classification parameters
        int scoreParasLength = manualParas.get(0).intValue() + 4;
        // For example, with a leading count of 2, scoreParasLength is 6, so params.get(3),
        // params.get(4) and params.get(6) below read manualParas indexes 9, 10 and 12.
        List<Double> params = manualParas.subList(scoreParasLength, manualParas.size());
        // Null, rather than a number, is returned when either list is null or empty or either
        // string is blank.
        if (null == otsEFMinBuffer.getList(0) || otsEFMinBuffer.getList(0).size() == 0
                || null == otsEFMinBuffer.getList(3) || otsEFMinBuffer.getList(3).size() == 0
                || StringUtils.isBlank(otsEFMinBuffer.getString(1))
                || StringUtils.isBlank(otsEFMinBuffer.getString(2))) {
            return null;
        }
        List<Double> values = new ArrayList<>(otsEFMinBuffer.getList(0));
        // Fewer values than params.get(6) gives null. The int size is compared as a double, so
        // with 4.0 configured, three values give null and four go on.
        if (values.size() < params.get(6)) {
            return null;
        }
        List<Long> times = new ArrayList<>(otsEFMinBuffer.getList(3));
        // Values and times are passed together, with params.get(3) truncated to int, and the
        // returned list replaces values before the score is computed with params.get(4).
        values = CommonAlgorithm.getSortedRoundValues(values, times, params.get(3).intValue());
        return AlgorithmForLightPerformance.calcExpertScoreMin(values, params.get(4));
    }
}
