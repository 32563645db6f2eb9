package com.huawei.nce.analyzer.baseoperator.udaf;

import com.huawei.nce.analyzer.baseoperator.common.UdafCommonMethod;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;

/**
 * Calculates the number of rows in the metrics data that meet the input conditions. Distinguished from the operator
 * number of * rows that satisfy the conditions in the log search result.
 * Current support operators: NICOUNT, NICOUNTMORE, NICOUNTLESS, NICOUNTMOREOREQUAL, NICOUNTLESSOREQUAL, NICOUNTIN
 * function: COUNT_EXPRESSION [..., COUNT_EXPRESSION]
 */
public abstract class HwCountBaseMethod extends UdafCommonMethod {
    private static final long serialVersionUID = -8931707428458366022L;
    /** The index of the target value. */
    protected static final int INPUT_VALUE = 0;
    /** The index of Op 2. */
    protected static final int COMPARE_TARGET = 1;
    /** The index of minimum Op 2. */
    protected static final int COMPARE_TARGET_MIN = 1;
    /** The index of maximum Op 2. */
    protected static final int COMPARE_TARGET_MAX = 2;
    /** counting value. */
    protected static final int COUNT_VALUE = 0;
    /** no value. */
    protected static final double NO_VALUE = 0D;

    /**
     * Constructor.
     */
    public HwCountBaseMethod() {
        // inputSchema
        List<StructField> inputStructFields = new ArrayList<StructField>(MAX_LIST_NUM_TWO);
        // Default schema of value and one target. Subclasses with a different number of inputs
        // rebuild it in their own constructors.
        inputStructFields.add(DataTypes.createStructField("inputValue", DataTypes.DoubleType, true));
        inputStructFields.add(DataTypes.createStructField("compareTarget", DataTypes.DoubleType, true));

        this.inputSchemaType = DataTypes.createStructType(inputStructFields);

        // bufferSchema
        List<StructField> bufferStructFields = new ArrayList<StructField>(MAX_LIST_NUM_ONE);
        // The count is held as a double and stays null until the first match.
        bufferStructFields.add(DataTypes.createStructField("countValue", DataTypes.DoubleType, true));

        this.bufferSchemaType = DataTypes.createStructType(bufferStructFields);
    }

    @Override
    public void merge(MutableAggregationBuffer buffer1, Row buffer2) {

        // Counts are added together. When neither side has a count, buffer1 is set to 0, so the
        // result reads 0 rather than null.
        if (isRowDataEffective(buffer2, COUNT_VALUE)) {
            if (isRowDataEffective(buffer1, COUNT_VALUE)) {
                buffer1.update(COUNT_VALUE, buffer1.getDouble(COUNT_VALUE) + buffer2.getDouble(COUNT_VALUE));
            } else {
                buffer1.update(COUNT_VALUE, buffer2.getDouble(COUNT_VALUE));
            }
        } else if (!isRowDataEffective(buffer1, COUNT_VALUE)) {
            buffer1.update(COUNT_VALUE, NO_VALUE);
        }
    }

    @Override
    public Object evaluate(Row buffer) {
        // INPUT_VALUE and COUNT_VALUE are both index 0, so this reads the count.
        if (isRowDataEffective(buffer, INPUT_VALUE)) {
            return buffer.getDouble(INPUT_VALUE);
        } 
        // Null when no count was ever stored.
        return errorReturnValue();
    }

}
