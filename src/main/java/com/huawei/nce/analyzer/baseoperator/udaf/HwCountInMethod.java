/*
 * Counts rows for NICOUNTIN whose value lies in the closed range from the second column to the
 * third, both ends included. update raises a count kept in one double buffer slot, while merge and
 * evaluate come from HwCountBaseMethod, which adds partial counts and returns the total. For value
 * 5 with range 3 to 5, Double.compare gives 1 and 0, so the row counts; a range whose minimum
 * exceeds its maximum counts nothing.
 */
package com.huawei.nce.analyzer.baseoperator.udaf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;

/**
 * Calculates the number of rows in the metrics data that meet the input conditions. Distinguished from the operator
 * number of * rows that satisfy the conditions in the log search result.
 * Current support operators: NICOUNTIN
 * function: COUNT_EXPRESSION [..., COUNT_EXPRESSION]
 */
@TQLOperator(name = "NICOUNTIN", type = OperatorType.SPARK)
public class HwCountInMethod extends HwCountBaseMethod {
    private static final long serialVersionUID = 3498930162641620701L;

    /**
     * Constructor.
     */
    public HwCountInMethod() {
        // inputSchema
        List<StructField> inputStructFields = new ArrayList<StructField>(MAX_LIST_NUM_THREE);
        // Replaces the two-column schema the parent constructor has already set, because this
        // operator needs both a lower and an upper bound.
        inputStructFields.add(DataTypes.createStructField("input", DataTypes.DoubleType, true));
        inputStructFields.add(DataTypes.createStructField("compareTargetMin", DataTypes.DoubleType, true));
        inputStructFields.add(DataTypes.createStructField("compareTargetMax", DataTypes.DoubleType, true));

        this.inputSchemaType = DataTypes.createStructType(inputStructFields);

        // bufferSchema
        List<StructField> bufferStructFields = new ArrayList<StructField>(MAX_LIST_NUM_ONE);
        bufferStructFields.add(DataTypes.createStructField("countValue", DataTypes.DoubleType, true));

        this.bufferSchemaType = DataTypes.createStructType(bufferStructFields);
    }

    @Override
    public void update(MutableAggregationBuffer buffer, Row input) {

        // A row with any null, NaN or value not above ERROR_VALUE is skipped without touching the
        // buffer.
        if (isRowDataEffective(input, INPUT_VALUE) && isRowDataEffective(input, COMPARE_TARGET_MIN)
                && isRowDataEffective(input, COMPARE_TARGET_MAX)) {

            if (isRowDataEffective(buffer, COUNT_VALUE)) {
                // Double.compare orders -0.0 below 0.0, so a value of -0.0 falls outside a range
                // starting at 0.0.
                if (0 <= Double.compare(input.getDouble(INPUT_VALUE), input.getDouble(COMPARE_TARGET_MIN))
                        && 0 >= Double.compare(input.getDouble(INPUT_VALUE), input.getDouble(COMPARE_TARGET_MAX))) {
                    double count = buffer.getDouble(COUNT_VALUE);
                    count++;
                    buffer.update(COUNT_VALUE, count);
                }
            } else {
                if (0 <= Double.compare(input.getDouble(INPUT_VALUE), input.getDouble(COMPARE_TARGET_MIN))
                        && 0 >= Double.compare(input.getDouble(INPUT_VALUE), input.getDouble(COMPARE_TARGET_MAX))) {
                    // The first matching row turns the null buffer into 1; until then it stays
                    // null, and the parent's merge writes 0 when both sides are still null.
                    buffer.update(COUNT_VALUE, 1D);
                }
            }
        }
    }

}
