/*
 * Reports the collection time at which the smallest value occurred, keeping the current minimum
 * and its time as a pair in the buffer. update replaces the pair only when an input's value is
 * strictly smaller, merge applies the same rule between partial buffers, and evaluate returns only
 * the stored time, as a double. Any row or buffer with an ineffective value or time is ignored, so
 * the two buffer fields are always written together.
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
 * min function class
 * 
 */
@TQLOperator(name = "NIMINTIME", type = OperatorType.SPARK)
public class HwMinTimeMethod extends UdafCommonMethod {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 5657786444920286461L;

    /**
     * Input column indexes for the measured value and its collection time.
     */
    private static final int COLLECTION_VALUE = 0;

    private static final int COLLECTION_TIME = 1;

    /**
     * Buffer field indexes; numerically equal to the input indexes but used only on the buffer
     * row.
     */
    private static final int MIN_VALUE = 0;

    private static final int MIN_TIME = 1;

    /**
     * init min method field name and data type
     */
    public HwMinTimeMethod() {

        List<StructField> inputType = new ArrayList<StructField>(2);
        inputType.add(DataTypes.createStructField("inputColumn0", DataTypes.DoubleType, true));
        inputType.add(DataTypes.createStructField("inputColumn1", DataTypes.LongType, true));

        inputSchemaType = DataTypes.createStructType(inputType);

        List<StructField> bufferType = new ArrayList<StructField>(2);
        bufferType.add(DataTypes.createStructField("minValue", DataTypes.DoubleType, true));
        bufferType.add(DataTypes.createStructField("minTime", DataTypes.LongType, true));
        bufferSchemaType = DataTypes.createStructType(bufferType);
    }

    /**
     * update aggregated data
     */
    @Override
    public void update(MutableAggregationBuffer buffer, Row input) {
        if (isRowDataEffective(input, COLLECTION_VALUE) && isRowDataEffective(input, COLLECTION_TIME)) {
            // Both buffer fields must be effective before a comparison is made; otherwise the
            // incoming pair seeds the buffer.
            if (isRowDataEffective(buffer, MIN_VALUE) && isRowDataEffective(buffer, MIN_TIME)) {
                double minValue = input.getDouble(COLLECTION_VALUE);
                // minTime here holds the collection time that goes with the new minimum.
                Long minTime = input.getLong(COLLECTION_TIME);
                // Strict comparison keeps the first time seen on ties: (3.0, 100), (1.0, 200),
                // (1.0, 300) leave 1.0 at time 200, reported as 200.0.
                if (Double.compare(minValue, buffer.getDouble(MIN_VALUE)) < 0) {
                    buffer.update(MIN_VALUE, minValue);
                    buffer.update(MIN_TIME, minTime);
                }
            } else {
                buffer.update(MIN_VALUE, input.getDouble(COLLECTION_VALUE));
                buffer.update(MIN_TIME, input.getLong(COLLECTION_TIME));
            }
        }

    }

    /**
     * merge less min value instead of updating min value
     */
    @Override
    public void merge(MutableAggregationBuffer buffer1, Row buffer2) {
        if (isRowDataEffective(buffer2, MIN_VALUE) && isRowDataEffective(buffer2, MIN_TIME)) {
            // A buffer1 lacking either field adopts buffer2's pair whole.
            if (isRowDataEffective(buffer1, MIN_VALUE) && isRowDataEffective(buffer1, MIN_TIME)) {
                double buffer1Value = buffer1.getDouble(MIN_VALUE);

                double buffer2Value = buffer2.getDouble(MIN_VALUE);

                long buffer2Time = buffer2.getLong(MIN_TIME);

                // Equal minima keep buffer1's time, so the surviving time on a tie follows merge
                // order.
                if (0 > Double.compare(buffer2Value, buffer1Value)) {
                    buffer1.update(MIN_VALUE, buffer2Value);
                    buffer1.update(MIN_TIME, buffer2Time);
                }
            } else {
                buffer1.update(MIN_VALUE, buffer2.getDouble(MIN_VALUE));
                buffer1.update(MIN_TIME, buffer2.getLong(MIN_TIME));
            }
        }
    }

    /**
     *
     * return min value
     */
    @Override
    public Object evaluate(Row buffer) {
        if (isRowDataEffective(buffer, MIN_VALUE) && isRowDataEffective(buffer, MIN_TIME)) {
            // The minimum value itself is not returned; it only selects which time is reported.
            Long timeStamp = buffer.getLong(MIN_TIME);
            return timeStamp.doubleValue();
        } else {
            return errorReturnValue();
        }

    }
}
