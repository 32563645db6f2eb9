/*
 * Counts, for each group, how many buffered values are at or below a configured threshold, and
 * returns that count as a Double. update and merge build up the value list, with no substitution
 * for zero. The two parameter strings are carried along, and the last non-blank one is kept.
 * evaluate parses them with ManualParasParser and skips a header sized by the first parsed number.
 * From the rest it takes the minimum sample count and the threshold.
 */
package com.huawei.cloudsop.networkalgorithmcbb.optical.udafs.och;

import com.google.common.collect.Lists;
import com.huawei.cloudsop.networkalgorithmcbb.common.UdafCommonMethod;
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
 * The operator expects its three inputs in the order given by inputSchema.
 */
@TQLOperator(name = "NIcalcInterruptFeatureForOch", type = OperatorType.SPARK)
public class InterruptFeature extends UdafCommonMethod {

    private static final long serialVersionUID = 3777272287304734287L;

    /**
     * {@inheritDoc}
     */
    @Override
    public StructType inputSchema() {
        // update reads the value at index 0 and the two parameter strings at indexes 1 and 2.
        List<StructField> fields = Lists.newArrayList();
        fields.add(DataTypes.createStructField("valueIF", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("manualParasIF", DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("splitRexIF", DataTypes.StringType, true));
        return DataTypes.createStructType(fields);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StructType bufferSchema() {
        // The buffer keeps the value list at slot 0 and the latest non-blank parameter strings at
        // slots 1 and 2.
        List<StructField> fields = Lists.newArrayList();
        fields.add(DataTypes
                .createStructField("dataListIF", DataTypes.createArrayType(DataTypes.DoubleType, true), true));
        fields.add(DataTypes.createStructField("manualParasIF", DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("splitRexIF", DataTypes.StringType, true));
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
    public void initialize(MutableAggregationBuffer ochIFBuffer) {
        // Empty strings count as blank, so the first non-blank parameters seen replace them.
        ochIFBuffer.update(0, new ArrayList<>());
        ochIFBuffer.update(1, "");
        ochIFBuffer.update(2, "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(MutableAggregationBuffer ochIFBuffer, Row data) {
        if (isRowDataEffective(data, 0)) {
            // The current list is copied and extended, then written back. Unlike the fluctuation
            // features, zero is stored as it is.
            List<Double> tempValues = new ArrayList<>(ochIFBuffer.getList(0));
            tempValues.add(data.getDouble(0));
            // 更新缓存区数据
            ochIFBuffer.update(0, tempValues);
        }
        // Blank or null inputs keep the stored string, so the last non-blank one in the group is
        // kept.
        if (!StringUtils.isBlank(data.getString(1))) {
            ochIFBuffer.update(1, data.getString(1));
        }
        if (!StringUtils.isBlank(data.getString(2))) {
            ochIFBuffer.update(2, data.getString(2));
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void merge(MutableAggregationBuffer ochIFBuffer, Row ochIFBufferMerge) {
        // A null partial list is skipped. Otherwise the partial's values are appended, in merge
        // order.
        if (!ochIFBufferMerge.isNullAt(0)) {
            List<Double> incrementalData = new ArrayList<>(ochIFBuffer.getList(0));
            incrementalData.addAll(ochIFBufferMerge.getList(0));
            ochIFBuffer.update(0, incrementalData);
        }
        // Non-blank strings from the partial overwrite the current ones, so the result depends on
        // merge order.
        if (!StringUtils.isBlank(ochIFBufferMerge.getString(1))) {
            ochIFBuffer.update(1, ochIFBufferMerge.getString(1));
        }
        if (!StringUtils.isBlank(ochIFBufferMerge.getString(2))) {
            ochIFBuffer.update(2, ochIFBufferMerge.getString(2));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object evaluate(Row ochIFBuffer) {
        // 解析人工配置参数
        List<Double> manualParas = ManualParasParser.getManualParas(ochIFBuffer.getString(1), ochIFBuffer.getString(2));
        if (null == manualParas) {
            // -2.0 is returned before the empty-data check, so it also covers groups with no
            // values.
            return -2.0;
        }
        // Entries skipped equal the first parsed number plus 4. For example, a first value of 2
        // means params.get(5) is parsed entry 11 and params.get(6) is entry 12.
        int scoreParasLength = manualParas.get(0).intValue() + 4;
        List<Double> params = manualParas.subList(scoreParasLength, manualParas.size());

        // Only an empty or null list gives null here; the parameter strings are not checked for
        // blankness.
        if (null == ochIFBuffer.getList(0) || ochIFBuffer.getList(0).size() == 0) {
            return null;
        }
        // params.get(6) is the required number of values; fewer gives null.
        List<Double> values = new ArrayList<>(ochIFBuffer.getList(0));
        // 数据量不足时不计算
        if (values.size() < params.get(6)) {
            return null;
        }
        // The count is kept as a Double to match dataType.
        Double result = 0.0;
        Double lightThreshold = params.get(5);
        for (Double value : values) {
            // A value equal to the threshold counts. For example, with threshold -35 and values
            // -40, -35 and -5, the count is 2.0.
            result = value <= lightThreshold ? result + 1 : result;
        }
        return result;
    }
}
