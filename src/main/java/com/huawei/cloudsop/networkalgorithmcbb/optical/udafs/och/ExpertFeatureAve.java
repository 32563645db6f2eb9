/*
 * Collects per-row values with their timestamps as a Spark aggregate and returns an average expert
 * score for the group. update and merge build two index-aligned lists, values and times, and keep
 * the latest non-blank manualParasEFA and splitRexEFA strings. evaluate parses those strings,
 * takes a tail of the parsed list as scoring parameters and checks that enough values exist. It
 * then passes values, times and parameters through CommonAlgorithm.getSortedRoundValues to
 * AlgorithmForLightPerformance.calcExpertScoreAve. A failed parse returns -2, while missing data
 * or too few values return null.
 */
package com.huawei.cloudsop.networkalgorithmcbb.optical.udafs.och;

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

@TQLOperator(name = "NIcalcExpertFeatureAve", type = OperatorType.SPARK)
public class ExpertFeatureAve extends UdafCommonMethod {
    private static final long serialVersionUID = -4224890682327591638L;

    /**
     * A value of exactly zero is stored as this instead; for example, 0.0 becomes 13.0 while 4.2
     * stays 4.2.
     */
    private static final Double DEFAULT_FEC = 13d;

    @Override
    public StructType inputSchema() {
        List<StructField> fields = Lists.newArrayList();
        // Buffer slots reuse these indices: the value list is at 0, the strings at 1 and 2, and
        // the time list at 3.
        fields.add(DataTypes.createStructField("valueEFA",DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("manualParasEFA",DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("splitRexEFA",DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("timeEFA",DataTypes.LongType, true));
        return DataTypes.createStructType(fields);
    }

    @Override
    public StructType bufferSchema() {
        List<StructField> fields = Lists.newArrayList();
        fields.add(DataTypes.createStructField("dataListEFA",
                DataTypes.createArrayType(DataTypes.DoubleType,true),
                true));
        fields.add(DataTypes.createStructField("manualParasEFA",DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("splitRexEFA",DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("timeListEFA",
                DataTypes.createArrayType(DataTypes.LongType,true),
                true));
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
    public void initialize(MutableAggregationBuffer efAveBuffer) {
        efAveBuffer.update(0, new ArrayList<>());
        efAveBuffer.update(1, "");
        efAveBuffer.update(2, "");
        efAveBuffer.update(3, new ArrayList<>());
    }

    @Override
    public void update(MutableAggregationBuffer efAveBuffer, Row data) {
        // Value and time are appended only together, when both pass isRowDataEffective, so the two
        // lists keep equal length.
        if (isRowDataEffective(data, 0) && isRowDataEffective(data, 3)) {
            // A copy is extended because the list from Row.getList does not support add.
            List<Double> tempValues = new ArrayList<>(efAveBuffer.getList(0));
            if (data.getDouble(0) == 0d) {
                tempValues.add(DEFAULT_FEC);
            } else {
                tempValues.add(data.getDouble(0));
            }
            efAveBuffer.update(0, tempValues);
            List<Long> tempTimes = new ArrayList<>(efAveBuffer.getList(3));
            tempTimes.add(data.getLong(3));
            efAveBuffer.update(3, tempTimes);
        }
        // The latest non-blank string wins, so differing strings across rows leave a result that
        // depends on feed order.
        if (!StringUtils.isBlank(data.getString(1))) {
            efAveBuffer.update(1, data.getString(1));
        }
        if (!StringUtils.isBlank(data.getString(2))) {
            efAveBuffer.update(2, data.getString(2));
        }
    }

    @Override
    public void merge(MutableAggregationBuffer ochEFAveBuffer, Row ochEFAveBufferMerge) {
        // The two lists are concatenated separately but in the same buffer order, which keeps
        // values and times aligned by index.
        if (!ochEFAveBufferMerge.isNullAt(0)) {
            List<Double> incrementalData = new ArrayList<>(ochEFAveBuffer.getList(0));
            incrementalData.addAll(ochEFAveBufferMerge.getList(0));
            ochEFAveBuffer.update(0, incrementalData);
        }
        if (!StringUtils.isBlank(ochEFAveBufferMerge.getString(1))) {
            ochEFAveBuffer.update(1, ochEFAveBufferMerge.getString(1));
        }
        if (!StringUtils.isBlank(ochEFAveBufferMerge.getString(2))) {
            ochEFAveBuffer.update(2, ochEFAveBufferMerge.getString(2));
        }
        if (!ochEFAveBufferMerge.isNullAt(3)) {
            List<Long> incrementalData = new ArrayList<>(ochEFAveBuffer.getList(3));
            incrementalData.addAll(ochEFAveBufferMerge.getList(3));
            ochEFAveBuffer.update(3, incrementalData);
        }
    }

    @Override
    public Object evaluate(Row efAveBuffer) {
        // Parsing runs before the data checks, so a null parse returns -2 even for a group with no
        // values.
        List<Double> manualParas = ManualParasParser.getManualParas(efAveBuffer.getString(1),
                efAveBuffer.getString(2));
        if (null == manualParas) {
            return -2d;
        }
        // The scoring parameters start at the first element plus four. For example, a first
        // element of 3.0 gives offset 7, so params.get(6) is manualParas index 13.
        int scoreParasLength = manualParas.get(0).intValue() + 4;
        List<Double> params = manualParas.subList(scoreParasLength, manualParas.size());
        // Empty lists or blank strings give null, meaning no score, rather than a negative code.
        if (null == efAveBuffer.getList(0) || efAveBuffer.getList(0).size() == 0
                || null == efAveBuffer.getList(3) || efAveBuffer.getList(3).size() == 0
                || StringUtils.isBlank(efAveBuffer.getString(1))
                || StringUtils.isBlank(efAveBuffer.getString(2))) {
            return null;
        }
        List<Double> values = new ArrayList<>(efAveBuffer.getList(0));
        // params.get(6) acts as a minimum count compared after unboxing to double. For example, 5
        // values against 6.0 return null, while 6 values proceed.
        if (values.size() < params.get(6)) {
            return null;
        }
        List<Long> times = new ArrayList<>(efAveBuffer.getList(3));
        // params.get(3) is truncated by intValue; for example, 2.9 is passed as 2.
        values = CommonAlgorithm.getSortedRoundValues(values, times, params.get(3).intValue());
        return AlgorithmForLightPerformance.calcExpertScoreAve(values, params.get(4));
    }
}
