package com.huawei.nce.analyzer.baseoperator.udaf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;

/**
 * Calculates the number of rows in the metrics data that meet the input conditions. Distinguished from the operator
 * number of * rows that satisfy the conditions in the log search result.
 * Current support operators: NICOUNTLESS
 * function: COUNT_EXPRESSION [..., COUNT_EXPRESSION]
 */
@TQLOperator(name = "NICOUNTLESS", type = OperatorType.SPARK)
public class HwCountLessMethod extends HwCountBaseMethod {
    private static final long serialVersionUID = 3498930162641620701L;

    @Override
    public void update(MutableAggregationBuffer buffer, Row input) {

        // The row is skipped unless both the value and the target are valid.
        if (isRowDataEffective(input, INPUT_VALUE) && isRowDataEffective(input, COMPARE_TARGET)) {

            if (isRowDataEffective(buffer, COUNT_VALUE)) {
                // Strictly less under Double.compare, which also ranks -0.0 below 0.0.
                if (0 > Double.compare(input.getDouble(INPUT_VALUE), input.getDouble(COMPARE_TARGET))) {
                    double count = buffer.getDouble(COUNT_VALUE);
                    count++;
                    buffer.update(COUNT_VALUE, count);
                }
            } else {
                // The first match starts the count at 1.
                if (0 > Double.compare(input.getDouble(INPUT_VALUE), input.getDouble(COMPARE_TARGET))) {
                    buffer.update(COUNT_VALUE, 1D);
                }
            }
        }
    }

}
