package com.huawei.nce.analyzer.baseoperator.udaf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;

/**
 * Calculates the number of rows in the metrics data that meet the input conditions. Distinguished from the operator
 * number of * rows that satisfy the conditions in the log search result.
 * Current support operators: NICOUNTLESSOREQUAL
 * function: COUNT_EXPRESSION [..., COUNT_EXPRESSION]
 */
@TQLOperator(name = "NICOUNTLESSOREQUAL", type = OperatorType.SPARK)
public class HwCountLessOrEqualMethod extends HwCountBaseMethod {
    private static final long serialVersionUID = -1168597964037270825L;

    @Override
    public void update(MutableAggregationBuffer buffer, Row input) {

        // The row is skipped unless both the value and the target are valid.
        if (isRowDataEffective(input, INPUT_VALUE) && isRowDataEffective(input, COMPARE_TARGET)) {

            if (isRowDataEffective(buffer, COUNT_VALUE)) {
                // Equal values count, as judged by Double.compare.
                if (0 >= Double.compare(input.getDouble(INPUT_VALUE), input.getDouble(COMPARE_TARGET))) {
                    double count = buffer.getDouble(COUNT_VALUE);
                    count++;
                    buffer.update(COUNT_VALUE, count);
                }
            } else {
                if (0 >= Double.compare(input.getDouble(INPUT_VALUE), input.getDouble(COMPARE_TARGET))) {
                    // The first match starts the count at 1; until then the buffer stays null.
                    buffer.update(COUNT_VALUE, 1D);
                }
            }
        }
    }

}
