/*
 * Spark aggregate that averages a group's input values. update keeps a running count and sum and
 * stores the lastN and timeUnit of the latest accepted row. merge adds the counts and sums and
 * keeps the larger lastN and timeUnit. evaluate divides the sum by the count, but only when
 * canCalculate accepts the count and lastN. Rows whose value, lastN or timeUnit fails
 * isRowDataEffective are ignored.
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
 * NISABASELINE
 */
@TQLOperator(name = "NISABASELINE", type = OperatorType.SPARK)
public class HwSaBaseLineMethod extends UdafCommonMethod {

    private static final long serialVersionUID = 3773103565152222012L;
    
    private static final int INPUT_COLUMN = 0;
    
    private static final int LAST_N = 1;
    
    private static final int TIME_UNIT = 2;
    
    /**
     * Buffer indexes: 0 count, 1 lastN, 2 timeUnit, 3 sum; lastN and timeUnit use the same index
     * as their input columns.
     */
    private static final int NUM = 0;

    private static final int SUM = 3;

    /**
     * Three nullable double inputs and a four-field buffer; the index constants must match these
     * orders.
     */
    public HwSaBaseLineMethod() {
        List<StructField> inputFields = new ArrayList<>(3);
        inputFields.add(DataTypes.createStructField("inputColumn", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("lastN", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("timeUnit", DataTypes.DoubleType, true));
        inputSchemaType = DataTypes.createStructType(inputFields);

        List<StructField> bufferFields = new ArrayList<>(4);
        bufferFields.add(DataTypes.createStructField("num", DataTypes.DoubleType, true));
        bufferFields.add(DataTypes.createStructField("lastN", DataTypes.DoubleType, true));
        bufferFields.add(DataTypes.createStructField("timeUnit", DataTypes.DoubleType, true));
        bufferFields.add(DataTypes.createStructField("sum", DataTypes.DoubleType, true));
        bufferSchemaType = DataTypes.createStructType(bufferFields);
    }
    
    @Override
    public void update(MutableAggregationBuffer buffer, Row input) {
        if (isRowDataEffective(input, INPUT_COLUMN) && isRowDataEffective(input, LAST_N)
                && isRowDataEffective(input, TIME_UNIT)) {
            buffer.update(LAST_N, input.getDouble(LAST_N));
            buffer.update(TIME_UNIT, input.getDouble(TIME_UNIT));
            // Count and sum are only trusted as a pair: if either fails isRowDataEffective, the
            // totals restart at this row. Rows 2, 4 and 6 give count 3 and sum 12.
            if (isRowDataEffective(buffer, NUM) && isRowDataEffective(buffer, SUM)) {
                double num = buffer.getDouble(NUM) + 1.0;
                double sum = buffer.getDouble(SUM) + input.getDouble(INPUT_COLUMN);
                buffer.update(NUM, num);
                buffer.update(SUM, sum);
            } else {
                buffer.update(NUM, 1.0);
                buffer.update(SUM, input.getDouble(INPUT_COLUMN));
            }
        }
    }

    @Override
    public void merge(MutableAggregationBuffer buffer1, Row buffer2) {
        // Partial totals are added together; a buffer1 without both valid totals takes buffer2's
        // as they are.
        if (isRowDataEffective(buffer2, NUM) && isRowDataEffective(buffer2, SUM)) {
            if (isRowDataEffective(buffer1, NUM) && isRowDataEffective(buffer1, SUM)) {
                double num = buffer1.getDouble(NUM) + buffer2.getDouble(NUM);
                double sum = buffer1.getDouble(SUM) + buffer2.getDouble(SUM);
                buffer1.update(NUM, num);
                buffer1.update(SUM, sum);
            } else {
                buffer1.update(NUM, buffer2.getDouble(NUM));
                buffer1.update(SUM, buffer2.getDouble(SUM));
            }
        }
        // Update keeps the latest row's settings, but merge keeps the larger lastN and the larger
        // timeUnit, each chosen separately.
        if (isRowDataEffective(buffer2, LAST_N) && isRowDataEffective(buffer2, TIME_UNIT)) {
            if (isRowDataEffective(buffer1, LAST_N) && isRowDataEffective(buffer1, TIME_UNIT)) {
                double lastN = Math.max(buffer1.getDouble(LAST_N), buffer2.getDouble(LAST_N));
                double timeUnit = Math.max(buffer1.getDouble(TIME_UNIT), buffer2.getDouble(TIME_UNIT));
                buffer1.update(LAST_N, lastN);
                buffer1.update(TIME_UNIT, timeUnit);
            } else {
                buffer1.update(LAST_N, buffer2.getDouble(LAST_N));
                buffer1.update(TIME_UNIT, buffer2.getDouble(TIME_UNIT));
            }
        }
    }

    @Override
    public Object evaluate(Row buffer) {
        // The count is cast to int for canCalculate; when it accepts, the mean is returned, for
        // example 12 / 3 = 4, otherwise errorReturnValue().
        if (isRowDataEffective(buffer, NUM) && isRowDataEffective(buffer, SUM)
                && canCalculate((int) buffer.getDouble(NUM), buffer.getDouble(LAST_N))) {
            double num = buffer.getDouble(NUM);
            double sum = buffer.getDouble(SUM);
            return sum / num;
        }
        return errorReturnValue();
    }
}
