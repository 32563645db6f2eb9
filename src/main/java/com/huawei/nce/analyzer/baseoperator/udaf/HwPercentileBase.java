/*
 * Base for Spark aggregate functions that collect a group's input values into a list and compute a
 * percentile from it at the end. update appends one value per accepted row and records the
 * percentile point and sort direction. merge joins partial buffers. evaluate passes the combined
 * list to calculatePercentile, which subclasses override, and they can use sortList to get a
 * filtered, ordered copy. The iniVal list is scratch space shared by update and merge on the same
 * instance, and it is cleared before each use.
 */
package com.huawei.nce.analyzer.baseoperator.udaf;

import com.huawei.nce.analyzer.baseoperator.common.CommonMethod;
import com.huawei.nce.analyzer.baseoperator.common.UdafCommonMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;

/**
 * 针对分位点值的计算均放在此文件夹下,父类.
 */
public abstract class HwPercentileBase extends UdafCommonMethod {
    /**
     * Input indexes read by update: 0 is the value, 1 the percentile point and 4 the sort
     * direction.
     */
    protected static final int INPUT_COLOMN = 0;

    protected static final int PERCENTILEVALUE = 1;

    protected static final int INPUT_MIN_OR_MAX = 4;

    /**
     * Buffer indexes: 0 holds the collected value list, 1 the percentile point and 2 the sort
     * direction.
     */
    protected static final int BUFFER_COLOMN = 0;

    protected static final int BUFFER_MIN_OR_MAX = 2;

    protected static final int MIN_INPUT_NUM = 4;

    /**
     * Direction stored for rows too short to carry one; 0 makes sortList sort ascending.
     */
    protected static final double SORT_DEFAULT_VALUE = 0D;

    protected final List<Double> iniVal = new ArrayList<Double>();

    private static final long serialVersionUID = 8403893285756284847L;
    
    /**
     * 输入、输出以及中间存储的类型定义
     */
    public HwPercentileBase() {
        List<StructField> inputFields = new ArrayList<StructField>(5);
        inputFields.add(DataTypes.createStructField("inputColomn", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("percentileValue", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("bestEffort", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("quality", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("minOrMax", DataTypes.DoubleType, true));
        this.inputSchemaType = DataTypes.createStructType(inputFields);

        // The buffer keeps every raw value as an array, so the percentile is computed over the
        // whole group.
        List<StructField> bufferFields = new ArrayList<StructField>(3);
        bufferFields.add(DataTypes.createStructField("bufferColumn", DataTypes.createArrayType(DataTypes.DoubleType), true));
        bufferFields.add(DataTypes.createStructField("percentileValue", DataTypes.DoubleType, true));
        bufferFields.add(DataTypes.createStructField("minOrMax", DataTypes.DoubleType, true));
        this.bufferSchemaType = DataTypes.createStructType(bufferFields);

    }

    /**
     * 多行 合并规则
     * 
     * @param buffer1
     *            每聚合组 第一行数据
     * @param buffer2
     *            每聚合组 聚合行数据【第2行，第3行...】
     */
    @Override
    public void merge(MutableAggregationBuffer buffer1, Row buffer2) {
        // The percentile point and direction come from buffer2 only when buffer1 lacks a valid
        // one, so the first valid value reached wins.
        if (isRowDataEffective(buffer2, PERCENTILEVALUE) && !isRowDataEffective(buffer1, PERCENTILEVALUE)) {
            buffer1.update(PERCENTILEVALUE, buffer2.getDouble(PERCENTILEVALUE));
        }
        if (isRowDataEffective(buffer2, BUFFER_MIN_OR_MAX) && !isRowDataEffective(buffer1, BUFFER_MIN_OR_MAX)) {
            buffer1.update(BUFFER_MIN_OR_MAX, buffer2.getDouble(BUFFER_MIN_OR_MAX));
        }
        // The combined list is buffer1's values followed by buffer2's, and duplicates are kept.
        if (!buffer2.isNullAt(BUFFER_COLOMN)) {
            if (buffer1.isNullAt(BUFFER_COLOMN)) {
                buffer1.update(BUFFER_COLOMN, buffer2.getList(BUFFER_COLOMN));
            } else {
                iniVal.clear();
                iniVal.addAll(buffer1.getList(BUFFER_COLOMN));
                iniVal.addAll(buffer2.getList(BUFFER_COLOMN));

                buffer1.update(BUFFER_COLOMN, iniVal);
            }
        }
    }

    /**
     * 同一行 更新规则
     * 
     * @param buffer
     *            某组聚合结果
     * @param input
     *            同一聚合组 内的数据 【行数据】
     */
    @Override
    @SuppressWarnings("checkstyle:CyclomaticComplexity")
    public void update(MutableAggregationBuffer buffer, Row input) {
        // A row counts only when both its value and its percentile point pass isRowDataEffective.
        // Each accepted row overwrites the stored percentile point.
        if (isRowDataEffective(input, INPUT_COLOMN) && isRowDataEffective(input, PERCENTILEVALUE)) {
            buffer.update(PERCENTILEVALUE, input.getDouble(PERCENTILEVALUE));

            // A row of more than four columns with an invalid direction column keeps the previous
            // direction; a shorter row resets it to ascending.
            if (input.size() > MIN_INPUT_NUM) {
                if (isRowDataEffective(input, INPUT_MIN_OR_MAX)) {
                    buffer.update(BUFFER_MIN_OR_MAX, input.getDouble(INPUT_MIN_OR_MAX));
                }
            } else {
                buffer.update(BUFFER_MIN_OR_MAX, SORT_DEFAULT_VALUE);
            }


            // The list is rebuilt in iniVal: a new group starts with just this value, otherwise
            // the stored [3.0, 1.0] and an input of 2.0 become [3.0, 1.0, 2.0].
            if (buffer.isNullAt(BUFFER_COLOMN)) {
                iniVal.clear();
                iniVal.add(input.getDouble(INPUT_COLOMN));

                buffer.update(BUFFER_COLOMN, iniVal);
            } else {
                iniVal.clear();
                iniVal.addAll(buffer.getList(BUFFER_COLOMN));
                iniVal.add(input.getDouble(INPUT_COLOMN));
            }
            buffer.update(BUFFER_COLOMN, iniVal);
        }
    }

    /**
     * 计算方法
     * 
     * @param buffer 每聚合组 合并之后的聚合结果
     */
    @Override
    public Object evaluate(Row buffer) {

        // If any of the three buffer fields is null, or calculatePercentile returns ERROR_VALUE,
        // the result is errorReturnValue().
        if (!(buffer.isNullAt(PERCENTILEVALUE) || buffer.isNullAt(BUFFER_MIN_OR_MAX) || buffer.isNullAt(BUFFER_COLOMN))) {
            double finalValue = calculatePercentile(
                    buffer.getList(BUFFER_COLOMN), buffer.getDouble(PERCENTILEVALUE), buffer.getDouble(BUFFER_MIN_OR_MAX));
            if (ERROR_VALUE != finalValue) {
                return finalValue;
            }
        }
        return errorReturnValue();
    }

    /**
     * 计算方式.
     * @param values 数据集
     * @param percentileValue 分位点
     * @param minOrMax 升序/降序
     * @return 分位点计算结果
     */
    protected double calculatePercentile(List<Double> values, double percentileValue, double minOrMax) {
        return 0;
    }

    /**
     * Returns a new list of the values that CommonMethod.isDoubleDataEffective accepts, or null if
     * the input is null or empty or none is accepted. A positive minOrMax sorts descending,
     * otherwise ascending, so [5, 2, 9] with minOrMax 1 becomes [9, 5, 2].
     */
    protected List<Double> sortList(List<Double> values, double minOrMax) {
        if (null == values || values.isEmpty()) {
            return null;
        }
        List<Double> tempValues = new ArrayList<Double>();
        for (Double inputValue: values) {
            if (CommonMethod.isDoubleDataEffective(inputValue)) {
                tempValues.add(inputValue);
            }
        }
        if (tempValues.isEmpty()) {
            return null;
        }
        if (0 < Double.compare(minOrMax, 0.0)) {
            Collections.sort(tempValues, Collections.reverseOrder());
        } else {
            Collections.sort(tempValues);
        }
        return tempValues;
    }
}
