/*
 * Collects each group's double values into a buffer and returns their average fluctuation, as
 * computed by AlgorithmForLightPerformance. update and merge both add to a shared buffered list,
 * and any value of exactly zero is stored as DEFAULT_FEC. The two parameter strings travel
 * alongside the list, and the last non-blank one seen wins. evaluate parses these strings with
 * ManualParasParser and skips a header whose length comes from the first parsed number. The rest
 * supply the fluctuation parameter and the minimum sample count.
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
 * The operator takes three inputs, which must be passed in the column order declared by
 * inputSchema.
 */
@TQLOperator(name = "NIcalcFluctuationFeatureAve", type = OperatorType.SPARK)
public class FluctuationFeatureAve extends UdafCommonMethod {
    private static final long serialVersionUID = -7965282027676632540L;

    /**
     * This is the replacement that update stores for an input of exactly 0, so zeros never reach
     * the buffered list.
     */
    private static final Double DEFAULT_FEC = 13.0;

    /**
     * {@inheritDoc}
     */
    @Override
    public StructType inputSchema() {
        // The order here matches what update reads: getDouble(0) for the value, then getString(1)
        // and getString(2) for the parameter strings.
        List<StructField> fields = Lists.newArrayList();
        fields.add(DataTypes.createStructField("valueFFA", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("manualParasFFA", DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("splitRexFFA", DataTypes.StringType, true));
        return DataTypes.createStructType(fields);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StructType bufferSchema() {
        // Slot 0 holds every accepted value. Slots 1 and 2 hold the latest non-blank parameter
        // strings, indexed like the input.
        List<StructField> fields = Lists.newArrayList();
        fields.add(DataTypes
                .createStructField("ffAveOchDataListFFA", DataTypes.createArrayType(DataTypes.DoubleType, true), true));
        fields.add(DataTypes.createStructField("manualParasFFA", DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("splitRexFFA", DataTypes.StringType, true));
        return DataTypes.createStructType(fields);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataType dataType() {
        return DataTypes.DoubleType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean deterministic() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(MutableAggregationBuffer ochFFAveBuffer) {
        // Empty strings let the isBlank checks in update and merge treat the parameters as not yet
        // seen.
        ochFFAveBuffer.update(0, new ArrayList<>());
        ochFFAveBuffer.update(1, "");
        ochFFAveBuffer.update(2, "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(MutableAggregationBuffer ochFFAveBuffer, Row data) {
        if (isRowDataEffective(data, 0)) {
            // The current list is copied into a new ArrayList and extended. A change takes effect
            // only once update writes the new list back to slot 0.
            List<Double> tempValues = new ArrayList<>(ochFFAveBuffer.getList(0));
            // The comparison is exact, so only 0.0 is replaced: 0.0 is stored as 13.0, while -0.01
            // is kept as it is.
            if (data.getDouble(0) == 0) {
                // 功率为0时写入特殊值13
                tempValues.add(DEFAULT_FEC);
            } else {
                tempValues.add(data.getDouble(0));
            }
            // 更新缓存区数据
            ochFFAveBuffer.update(0, tempValues);
        }
        // Each non-blank input overwrites the stored string, so the group keeps the last one seen.
        // Blank or null inputs leave the earlier value in place.
        if (!StringUtils.isBlank(data.getString(1))) {
            ochFFAveBuffer.update(1, data.getString(1));
        }
        if (!StringUtils.isBlank(data.getString(2))) {
            ochFFAveBuffer.update(2, data.getString(2));
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void merge(MutableAggregationBuffer ochFFAveBuffer, Row ochFFAveBufferMerge) {
        // A partial buffer whose list is null is skipped. Otherwise its values are appended after
        // this buffer's, so list order follows the order of merges.
        if (!ochFFAveBufferMerge.isNullAt(0)) {
            List<Double> incrementalData = new ArrayList<>(ochFFAveBuffer.getList(0));
            incrementalData.addAll(ochFFAveBufferMerge.getList(0));
            ochFFAveBuffer.update(0, incrementalData);
        }

        // Non-blank strings from the incoming partial replace the current ones, so which
        // partition's parameters survive depends on merge order.
        if (!StringUtils.isBlank(ochFFAveBufferMerge.getString(1))) {
            ochFFAveBuffer.update(1, ochFFAveBufferMerge.getString(1));
        }
        if (!StringUtils.isBlank(ochFFAveBufferMerge.getString(2))) {
            ochFFAveBuffer.update(2, ochFFAveBufferMerge.getString(2));
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object evaluate(Row ochFFAveBuffer) {
        // 解析人工配置参数
        List<Double> manualParas = ManualParasParser.getManualParas(ochFFAveBuffer.getString(1),
                ochFFAveBuffer.getString(2));
        if (null == manualParas) {
            // -2.0 marks parameters that could not be parsed. It is returned before any data
            // check, so even a group with no values gets it.
            return -2.0;
        }
        // The first parsed number counts leading entries to skip, and 4 more are added. For
        // example, a first value of 2 skips 6 entries, so params.get(0) is parsed entry 6 and
        // params.get(6) is entry 12.
        int scoreParasLength = manualParas.get(0).intValue() + 4;
        List<Double> params = manualParas.subList(scoreParasLength, manualParas.size());

        // The result is null when no value was buffered or when either parameter string stayed
        // blank.
        if (null == ochFFAveBuffer.getList(0) || ochFFAveBuffer.getList(0).size() == 0 || StringUtils.isBlank(ochFFAveBuffer.getString(1))
                || StringUtils.isBlank(ochFFAveBuffer.getString(2))) {
            return null;
        }
        // params.get(6) is the minimum number of values required. With 5 required and 4 buffered,
        // for example, the result is null.
        List<Double> values = new ArrayList<>(ochFFAveBuffer.getList(0));
        // 数据量不足时不计算
        if (values.size() < params.get(6)) {
            return null;
        }
        // params.get(0) is passed as the second argument of the average-fluctuation calculation,
        // and the Double it returns matches dataType.
        return AlgorithmForLightPerformance.calcFluctuationAve(values, params.get(0));
    }
}
