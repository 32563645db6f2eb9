/*
 * Collects per-row values with their timestamps as a Spark aggregate and returns a minimum-based
 * expert score for the group. update and merge build index-aligned value and time lists, keep the
 * latest non-blank manual parameter and split strings, and keep the latest accepted expert
 * threshold. evaluate parses the strings, takes a tail of the parsed list as scoring parameters
 * and checks that enough values exist. It passes the values through
 * CommonAlgorithm.getSortedRoundValues, then scores them with the stored threshold via
 * calcExpertScoreMin. A failed parse returns -2; missing data or too few values return null.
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

/**
 * ncalc算法
 * OCH性能得分
 */
@TQLOperator(name = "NIcalcExpertFeatureMinForOch", type = OperatorType.SPARK)
public class ExpertFeatureMinForOch extends UdafCommonMethod {
    private static final long serialVersionUID = 3345541132057874271L;
    /**
     * A value of exactly zero is stored as this instead; for example, 0.0 becomes 13.0.
     */
    private static final Double DEFAULT_FEC = 13d;

    @Override
    public StructType inputSchema() {
        List<StructField> fields = Lists.newArrayList();
        // Buffer slots reuse these indices: the value list is at 0, the strings at 1 and 2, the
        // threshold at 3 and the time list at 4.
        fields.add(DataTypes.createStructField("valueEFMOch",DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("manualParasEFMOch",DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("splitRexEFMOch",DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("expertThresholdEFMOch",DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("timeEFMOch",DataTypes.LongType, true));
        return DataTypes.createStructType(fields);
    }

    @Override
    public StructType bufferSchema() {
        List<StructField> fields = Lists.newArrayList();
        fields.add(DataTypes.createStructField("dataListEFMOch",
                DataTypes.createArrayType(DataTypes.DoubleType, true),
                true));
        fields.add(DataTypes.createStructField("manualParasEFMOch", DataTypes.StringType,
                true));
        fields.add(DataTypes.createStructField("splitRexEFMOch", DataTypes.StringType,
                true));
        fields.add(DataTypes.createStructField("expertThresholdEFMOch",
                DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("timeListEFMOch",
                DataTypes.createArrayType(DataTypes.LongType, true),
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
    public void initialize(MutableAggregationBuffer ochEfMinBuffer) {
        ochEfMinBuffer.update(0, new ArrayList<>());
        ochEfMinBuffer.update(1, "");
        ochEfMinBuffer.update(2, "");
        // Starts at 0, so evaluate scores with 0 when no row supplied an accepted threshold.
        ochEfMinBuffer.update(3, 0d);
        ochEfMinBuffer.update(4, new ArrayList<>());
    }

    @Override
    public void update(MutableAggregationBuffer ochEfMinBuffer, Row data) {
        // Value and time are appended only together, when both pass isRowDataEffective, so index i
        // in each list refers to the same row.
        if (isRowDataEffective(data, 0) && isRowDataEffective(data, 4)) {
            // Row.getList returns a view without add support, hence the copy, append and
            // write-back.
            List<Double> tempValues = new ArrayList<>(ochEfMinBuffer.getList(0));
            if (data.getDouble(0) == 0d) {
                tempValues.add(DEFAULT_FEC);
            } else {
                tempValues.add(data.getDouble(0));
            }
            ochEfMinBuffer.update(0, tempValues);
            List<Long> tempTimes = new ArrayList<>(ochEfMinBuffer.getList(4));
            tempTimes.add(data.getLong(4));
            ochEfMinBuffer.update(4, tempTimes);
        }
        // A later non-blank string overwrites an earlier one; with differing strings, the kept one
        // depends on the order rows and partitions arrive.
        if (!StringUtils.isBlank(data.getString(1))) {
            ochEfMinBuffer.update(1, data.getString(1));
        }
        if (!StringUtils.isBlank(data.getString(2))) {
            ochEfMinBuffer.update(2, data.getString(2));
        }
        // The threshold is replaced only by an accepted value; otherwise the previous one stays.
        if (isRowDataEffective(data, 3)) {
            ochEfMinBuffer.update(3, data.getDouble(3));
        }
    }

    @Override
    public void merge(MutableAggregationBuffer ochEFMinBuffer, Row ochEFMinBufferMerge) {
        // Values and times are concatenated in the same buffer order, preserving their alignment
        // by index.
        if (!ochEFMinBufferMerge.isNullAt(0)) {
            List<Double> incrementalData = new ArrayList<>(ochEFMinBuffer.getList(0));
            incrementalData.addAll(ochEFMinBufferMerge.getList(0));
            ochEFMinBuffer.update(0, incrementalData);
        }
        if (!StringUtils.isBlank(ochEFMinBufferMerge.getString(1))) {
            ochEFMinBuffer.update(1, ochEFMinBufferMerge.getString(1));
        }
        if (!StringUtils.isBlank(ochEFMinBufferMerge.getString(2))) {
            ochEFMinBuffer.update(2, ochEFMinBufferMerge.getString(2));
        }
        // Merging follows the same rule as update: only an accepted threshold replaces the current
        // one.
        if (isRowDataEffective(ochEFMinBufferMerge, 3)) {
            ochEFMinBuffer.update(3, ochEFMinBufferMerge.getDouble(3));
        }
        if (!ochEFMinBufferMerge.isNullAt(4)) {
            List<Long> incrementalData = new ArrayList<>(ochEFMinBuffer.getList(4));
            incrementalData.addAll(ochEFMinBufferMerge.getList(4));
            ochEFMinBuffer.update(4, incrementalData);
        }
    }

    @Override
    public Object evaluate(Row buffer) {
        // Parsing comes before the data checks, so a null parse returns -2 even when the group has
        // no values.
        List<Double> manualParas = ManualParasParser.getManualParas(buffer.getString(1),
                buffer.getString(2));
        if (null == manualParas) {
            return -2d;
        }
        // The scoring parameters start at the first element plus four. For example, a first
        // element of 2.0 gives offset 6, so params.get(6) is manualParas index 12.
        int scoreParasLength = manualParas.get(0).intValue() + 4;
        List<Double> params = manualParas.subList(scoreParasLength, manualParas.size());
        // Empty lists or blank strings yield null, meaning no score, rather than a negative code.
        if (null == buffer.getList(0) || buffer.getList(0).size() == 0
                || null == buffer.getList(4) || buffer.getList(4).size() == 0
                || StringUtils.isBlank(buffer.getString(1))
                || StringUtils.isBlank(buffer.getString(2))) {
            return null;
        }
        List<Double> values = new ArrayList<>(buffer.getList(0));
        // A minimum count compared after unboxing; for example, 4 values against 5.0 return null.
        if (values.size() < params.get(6)) {
            return null;
        }
        Double expertThreshold = buffer.getDouble(3);
        List<Long> times = new ArrayList<>(buffer.getList(4));
        // params.get(3) is truncated by intValue, so 3.7 is passed as 3.
        values = CommonAlgorithm.getSortedRoundValues(values, times, params.get(3).intValue());
        // Unlike the average variant, which passes params.get(4), this call receives the threshold
        // kept in the buffer.
        return AlgorithmForLightPerformance.calcExpertScoreMin(values, expertThreshold);
    }

}
