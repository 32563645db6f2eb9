/*
 * Computes the largest double across up to five columns over all rows, keeping one nullable double
 * in the buffer. update first reduces the current row to its largest effective column, then keeps
 * whichever of that and the stored value is larger; merge keeps the larger of two partial buffers;
 * evaluate returns the stored maximum, or errorReturnValue when none was found. Comparisons use
 * Double.compare, so NaN ranks above every number and -0.0 below 0.0.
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
 * Max function class
 * 
 */
@TQLOperator(name = "NIMAX", type = OperatorType.SPARK)
public class HwMaxMethod extends UdafCommonMethod {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -813864746600976717L;

    /**
     * Buffer slot holding the running maximum.
     */
    private static final int MAX_VALUE = 0;

    /**
     * Init max method field name and data type
     */
    public HwMaxMethod() {

        List<StructField> inputType = new ArrayList<StructField>(5);
        inputType.add(DataTypes.createStructField("inputColumn0", DataTypes.DoubleType, true));
        inputType.add(DataTypes.createStructField("inputColumn1", DataTypes.DoubleType, true));
        inputType.add(DataTypes.createStructField("inputColumn2", DataTypes.DoubleType, true));
        inputType.add(DataTypes.createStructField("inputColumn3", DataTypes.DoubleType, true));
        inputType.add(DataTypes.createStructField("inputColumn4", DataTypes.DoubleType, true));

        inputSchemaType = DataTypes.createStructType(inputType);

        List<StructField> bufferType = new ArrayList<StructField>(1);
        bufferType.add(DataTypes.createStructField("maxValue", DataTypes.DoubleType, true));

        bufferSchemaType = DataTypes.createStructType(bufferType);

    }

    /**
     * Update aggregated data
     */
    @Override
    public void update(MutableAggregationBuffer buffer, Row input) {
        // Find max from the input parameter
        double maxValue = ERROR_VALUE;
        for (int index = 0; index < input.size(); ++index) {
            // The second operand lets the first effective column replace the ERROR_VALUE start
            // whatever the comparison gives; e.g. columns 3.0, null, 7.5 leave maxValue at 7.5.
            if (isRowDataEffective(input, index) && (Double.compare((input.getDouble(index)), maxValue) > 0
                    || !CommonMethod.isDoubleDataEffective(maxValue))) {
                maxValue = input.getDouble(index);
            }
        }

        if (isRowDataEffective(buffer, MAX_VALUE)) {
            double bufferValue = buffer.getDouble(MAX_VALUE);
            // The stored value also wins when no column in this row was effective, so an
            // all-ineffective row cannot overwrite a real maximum; with row maximum 7.5 and stored
            // 9.0, 9.0 is written back.
            if (Double.compare(bufferValue, maxValue) > 0
                    || !CommonMethod.isDoubleDataEffective(maxValue)) {
                maxValue = bufferValue;
            }
        }

        // Written unconditionally, so if neither the row nor the buffer had an effective value the
        // buffer receives ERROR_VALUE.
        buffer.update(MAX_VALUE, maxValue);
    }

    /**
     * Merge the new data into the previous data
     */
    @Override
    public void merge(MutableAggregationBuffer buffer1, Row buffer2) {
        if (isRowDataEffective(buffer2, MAX_VALUE)) {

            // An ineffective buffer2 leaves buffer1 untouched; an ineffective buffer1 simply takes
            // buffer2's value.
            if (isRowDataEffective(buffer1, MAX_VALUE)) {
                double buffer1Value = buffer1.getDouble(MAX_VALUE);
                double buffer2Value = buffer2.getDouble(MAX_VALUE);

                // Strictly greater only, so equal values leave buffer1 as it is.
                if (0 < Double.compare(buffer2Value, buffer1Value)) {
                    buffer1.update(MAX_VALUE, buffer2Value);
                }
            } else {
                buffer1.update(MAX_VALUE, buffer2.getDouble(MAX_VALUE));
            }
        }
    }

    /**
     * Return max value
     */
    @Override
    public Object evaluate(Row buffer) {
        if (isRowDataEffective(buffer, MAX_VALUE)) {
            return buffer.getDouble(MAX_VALUE);
        } else {
            return errorReturnValue();
        }

    }

}
