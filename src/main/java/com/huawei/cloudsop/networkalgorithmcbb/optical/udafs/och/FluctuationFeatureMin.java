/*
 * Buffers each group's double values and returns their minimum fluctuation from
 * AlgorithmForLightPerformance. Partial lists are built up by update and joined by merge, with a
 * zero value stored as DEFAULT_FEC. The two parameter strings are carried along, and the latest
 * non-blank one is kept. evaluate parses these strings with ManualParasParser, drops a header
 * sized by the first parsed number, and reads the fluctuation parameter and the minimum sample
 * count from what remains. It returns -2.0 if parsing fails.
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
 * The operator takes three inputs, which must be supplied in the order inputSchema declares.
 */
@TQLOperator(name = "NIcalcFluctuationFeatureMin", type = OperatorType.SPARK)
public class FluctuationFeatureMin extends UdafCommonMethod {
    private static final long serialVersionUID = 8250369032382717756L;
    /**
     * This value replaces an input of exactly 0 before it is buffered.
     */
    private static final Double DEFAULT_FEC = 13.0;

    /**
     * {@inheritDoc}
     */
    @Override
    public StructType inputSchema() {
        // The field positions are the indexes update reads: 0 for the value, 1 and 2 for the
        // parameter strings.
        List<StructField> fields = Lists.newArrayList();
        fields.add(DataTypes.createStructField("valueFFM", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("manualParasFFM", DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("splitRexFFM", DataTypes.StringType, true));
        return DataTypes.createStructType(fields);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StructType bufferSchema() {
        // Slot 0 accumulates values, and slots 1 and 2 mirror the parameter columns of the input.
        List<StructField> fields = Lists.newArrayList();
        fields.add(DataTypes
                .createStructField("dataListFFM", DataTypes.createArrayType(DataTypes.DoubleType, true), true));
        fields.add(DataTypes.createStructField("manualParasFFM", DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("splitRexFFM", DataTypes.StringType, true));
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
    public void initialize(MutableAggregationBuffer ochFFMinBuffer) {
        // Starting from empty strings means any non-blank input or partial will replace them.
        ochFFMinBuffer.update(0, new ArrayList<>());
        ochFFMinBuffer.update(1, "");
        ochFFMinBuffer.update(2, "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(MutableAggregationBuffer ochFFMinBuffer, Row data) {
        if (isRowDataEffective(data, 0)) {
            // The stored list is copied into an ArrayList before appending. The new list counts
            // only after it is written back with update.
            List<Double> tempValues = new ArrayList<>(ochFFMinBuffer.getList(0));
            // Only an exact 0.0 is swapped: 0.0 becomes 13.0, while 0.5 is stored unchanged.
            if (data.getDouble(0) == 0) {
                // 功率为0时写入特殊值13
                tempValues.add(DEFAULT_FEC);
            } else {
                tempValues.add(data.getDouble(0));
            }
            // 更新缓存区数据
            ochFFMinBuffer.update(0, tempValues);
        }
        // A blank or null string never clears a value already stored, so the last non-blank string
        // in the group wins.
        if (!StringUtils.isBlank(data.getString(1))) {
            ochFFMinBuffer.update(1, data.getString(1));
        }
        if (!StringUtils.isBlank(data.getString(2))) {
            ochFFMinBuffer.update(2, data.getString(2));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void merge(MutableAggregationBuffer ochFFMinBuffer, Row ochFFMinBufferMerge) {
        // A null list from the other buffer is ignored. Otherwise its values follow this buffer's,
        // so list order depends on merge order.
        if (!ochFFMinBufferMerge.isNullAt(0)) {
            List<Double> incrementalData = new ArrayList<>(ochFFMinBuffer.getList(0));
            incrementalData.addAll(ochFFMinBufferMerge.getList(0));
            ochFFMinBuffer.update(0, incrementalData);
        }

        // The partial's non-blank strings overwrite the current ones, so the surviving parameters
        // depend on the order Spark merges partials.
        if (!StringUtils.isBlank(ochFFMinBufferMerge.getString(1))) {
            ochFFMinBuffer.update(1, ochFFMinBufferMerge.getString(1));
        }
        if (!StringUtils.isBlank(ochFFMinBufferMerge.getString(2))) {
            ochFFMinBuffer.update(2, ochFFMinBufferMerge.getString(2));
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object evaluate(Row ochFFMinBuffer) {
        // 解析人工配置参数
        List<Double> manualParas = ManualParasParser.getManualParas(ochFFMinBuffer.getString(1),
                ochFFMinBuffer.getString(2));
        if (null == manualParas) {
            // This is returned before the data checks, so -2.0 appears even for a group that
            // buffered no values.
            return -2.0;
        }
        // The header length is the first parsed number plus 4. For example, a first value of 3
        // skips 7 entries, so params.get(0) is parsed entry 7 and params.get(6) is entry 13.
        int scoreParasLength = manualParas.get(0).intValue() + 4;
        List<Double> params = manualParas.subList(scoreParasLength, manualParas.size());

        // The result is null if nothing was buffered or if either parameter string is still blank.
        if (null == ochFFMinBuffer.getList(0) || ochFFMinBuffer.getList(0).size() == 0 || StringUtils.isBlank(ochFFMinBuffer.getString(1))
                || StringUtils.isBlank(ochFFMinBuffer.getString(2))) {
            return null;
        }
        // params.get(6) is the least number of values needed. For example, 10 required with 9
        // buffered gives null.
        List<Double> values = new ArrayList<>(ochFFMinBuffer.getList(0));
        // 数据量不足时不计算
        if (values.size() < params.get(6)) {
            return null;
        }

        // params.get(0) is passed on as the second argument of the minimum-fluctuation
        // calculation.
        return AlgorithmForLightPerformance.calcFluctuationMin(values, params.get(0));
    }
}
