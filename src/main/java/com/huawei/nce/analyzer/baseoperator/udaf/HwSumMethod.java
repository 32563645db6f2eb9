/*
 * Spark aggregate that sums the valid double columns of each row and then sums those totals across
 * the rows of a group. update computes the row total and adds it to the buffer, merge adds partial
 * sums, and evaluate returns the sum or errorReturnValue().
 */
package com.huawei.nce.analyzer.baseoperator.udaf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.common.CommonMethod;
import com.huawei.nce.analyzer.baseoperator.common.UdafCommonMethod;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;

/**
 * NISum函数求和
 */
@TQLOperator(name = "NISUM", type = OperatorType.SPARK)
public class HwSumMethod extends UdafCommonMethod {

    private static final long serialVersionUID = -3937194823936781672L;

    private static final int SUM_VALUE = 0;

    /**
     * 输入数据为5列
     */
    public HwSumMethod() {
        // update loops over every column of the input row, so the row width follows this schema.
        List<StructField> inputFields = new ArrayList<StructField>(5);
        inputFields.add(DataTypes.createStructField("inputColumn0", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("inputColumn1", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("inputColumn2", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("inputColumn3", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("inputColumn4", DataTypes.DoubleType, true));
        inputSchemaType = DataTypes.createStructType(inputFields);

        List<StructField> bufferFields = new ArrayList<StructField>(1);
        bufferFields.add(DataTypes.createStructField("sumValue", DataTypes.DoubleType, true));
        bufferSchemaType = DataTypes.createStructType(bufferFields);
    }

    /**
     * udf 更新规则
     *
     * @param buffer
     *            buffer
     * @param input
     *            input
     */
    @Override
    public void update(MutableAggregationBuffer buffer, Row input) {
        // sumValue starts at ERROR_VALUE. While it fails isDoubleDataEffective, a valid column
        // replaces it rather than being added to it. Valid columns 1, 2 and 3 with the others
        // rejected give 6.
        double sumValue = ERROR_VALUE;
        for (int index = 0; index < input.size(); index++) {
            if (isRowDataEffective(input, index) && CommonMethod.isDoubleDataEffective(sumValue)) {
                sumValue += input.getDouble(index);
            } else if (isRowDataEffective(input, index)) {
                sumValue = input.getDouble(index);
            }
        }
        // The row total reaches the buffer only if it passes isDoubleDataEffective. It is added to
        // a valid stored sum, or otherwise becomes the sum.
        if (isRowDataEffective(buffer, SUM_VALUE) && CommonMethod.isDoubleDataEffective(sumValue)) {
            double bufferValue = buffer.getDouble(SUM_VALUE);
            sumValue = bufferValue + sumValue;
            buffer.update(SUM_VALUE, sumValue);
        } else if (CommonMethod.isDoubleDataEffective(sumValue)) {
            buffer.update(SUM_VALUE, sumValue);
        }
    }

    /**
     * 多行 合并规则
     *
     * @param buffer1 buffer1
     * @param buffer2 buffer2
     */
    @Override
    public void merge(MutableAggregationBuffer buffer1, Row buffer2) {
        // buffer1 takes buffer2's sum directly when it has no valid sum of its own; an invalid
        // buffer2 sum leaves buffer1 unchanged.
        if (isRowDataEffective(buffer2, SUM_VALUE)) {
            if (isRowDataEffective(buffer1, SUM_VALUE)) {

                double buffer1Value = buffer1.getDouble(SUM_VALUE);
                double buffer2Value = buffer2.getDouble(SUM_VALUE);
                buffer1Value += buffer2Value;
                buffer1.update(SUM_VALUE, buffer1Value);
            } else {
                buffer1.update(SUM_VALUE, buffer2.getDouble(SUM_VALUE));
            }
        }
    }

    /**
     * evaluate 方法
     *
     * @param buffer buffer
     */
    @Override
    public Object evaluate(Row buffer) {
        // A stored sum that fails isRowDataEffective yields errorReturnValue() instead of a
        // number.
        if (isRowDataEffective(buffer, SUM_VALUE)) {
            return buffer.getDouble(SUM_VALUE);
        } else {
            return errorReturnValue();
        }
    }
}
