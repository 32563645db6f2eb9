/*
 * Computes the NIAVG aggregate, the mean of every valid number across up to five double columns of
 * all rows, not a mean of per-row means. A two-slot buffer keeps a running count and sum: update
 * folds one row in, merge adds partial buffers, and evaluate divides sum by count. A value is
 * valid only if it is non-null, not NaN and greater than ERROR_VALUE, so rows (2, null) and (4,
 * NaN, 6) give 12 / 3 = 4.
 */
package com.huawei.nce.analyzer.baseoperator.udaf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.common.UdafCommonMethod;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;

/**
 * Calculate the mean value of the input value.
 * function: AVERAGE(X)
 */
@TQLOperator(name = "NIAVG", type = OperatorType.SPARK)
public class HwAvgMethod extends UdafCommonMethod {
    private static final long serialVersionUID = 569303967176096932L;

    /** The index of the number variable in the buffer. */
    private static final int NUM = 0;
    /** The index of the sum value in the buffer. */
    private static final int SUM = 1;

    /**
     * Constructor.
     */
    public HwAvgMethod() {
        // inputSchema
        List<StructField> inputStructFields = new ArrayList<StructField>(MAX_LIST_NUM_FIVE);

        // Each column is nullable, and update skips null entries instead of failing on them.
        inputStructFields.add(DataTypes.createStructField("inputColumn0", DataTypes.DoubleType, true));
        inputStructFields.add(DataTypes.createStructField("inputColumn1", DataTypes.DoubleType, true));
        inputStructFields.add(DataTypes.createStructField("inputColumn2", DataTypes.DoubleType, true));
        inputStructFields.add(DataTypes.createStructField("inputColumn3", DataTypes.DoubleType, true));
        inputStructFields.add(DataTypes.createStructField("inputColumn4", DataTypes.DoubleType, true));

        this.inputSchemaType = DataTypes.createStructType(inputStructFields);

        // bufferSchema
        List<StructField> bufferStructFields = new ArrayList<StructField>(MAX_LIST_NUM_TWO);

        // Slot order must match NUM and SUM; both start null from initialize, which update and
        // merge read as an empty buffer.
        bufferStructFields.add(DataTypes.createStructField("num", DataTypes.IntegerType, true));
        bufferStructFields.add(DataTypes.createStructField("sum", DataTypes.DoubleType, true));

        this.bufferSchemaType = DataTypes.createStructType(bufferStructFields);
    }

    @Override
    public void update(MutableAggregationBuffer buffer, Row input) {
        // Totals this row's valid values first; a row with none still yields n = 0 and sum = 0.
        int n = 0;
        double sum = 0;
        for (int i = 0; i < input.size(); i++) {
            if (isRowDataEffective(input, i)) {
                sum += input.getDouble(i);
                n++;
            }
        }

        // A null buffer, as on the first row after initialize, is overwritten with the row's
        // totals rather than added to.
        if (isRowDataEffective(buffer, NUM) && isRowDataEffective(buffer, SUM)) {
            n = buffer.getInt(NUM) + n;
            sum = buffer.getDouble(SUM) + sum;
        }

        // Written even when n is 0, so the buffer is no longer null after any row.
        buffer.update(NUM, n);
        buffer.update(SUM, sum);
    }

    @Override
    public void merge(MutableAggregationBuffer buffer1, Row buffer2) {
        // An empty buffer2 leaves buffer1 as it is, and an empty buffer1 takes buffer2's values
        // unchanged.
        if (isRowDataEffective(buffer2, NUM) && isRowDataEffective(buffer2, SUM)) {
            if (isRowDataEffective(buffer1, NUM) && isRowDataEffective(buffer1, SUM)) {
                int n = buffer1.getInt(NUM) + buffer2.getInt(NUM);
                double sum = buffer1.getDouble(SUM) + buffer2.getDouble(SUM);
                buffer1.update(NUM, n);
                buffer1.update(SUM, sum);
            } else {
                buffer1.update(NUM, buffer2.getInt(NUM));
                buffer1.update(SUM, buffer2.getDouble(SUM));
            }
        }
    }

    @Override
    public Object evaluate(Row buffer) {
        if (isRowDataEffective(buffer, NUM) && isRowDataEffective(buffer, SUM)) {
            int n = buffer.getInt(NUM);

            // Guards the division, since buffers that only saw invalid values hold n = 0; those
            // return the error value instead of NaN.
            if (n == 0) {
                return errorReturnValue();
            }

            double sum = buffer.getDouble(SUM);

            return sum / n;
        } 
        return errorReturnValue();
    }
}
