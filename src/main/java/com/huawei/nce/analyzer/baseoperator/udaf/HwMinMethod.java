/*
 * Computes the smallest double across up to five columns over all rows, held as one nullable
 * double in the buffer. update reduces each row to its smallest effective column and then keeps
 * the smaller of that and the stored minimum; merge keeps the smaller of two partial buffers;
 * evaluate returns the stored minimum, or errorReturnValue when none exists. Double.compare drives
 * every comparison, so -0.0 counts as smaller than 0.0.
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
 * min function class
 * 
 */
@TQLOperator(name = "NIMIN", type = OperatorType.SPARK)
public class HwMinMethod extends UdafCommonMethod {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -3176485270739247209L;

    /**
     * Buffer slot holding the running minimum.
     */
    private static final int MIN_VALUE = 0;

    /**
     * init min method field name and data type
     */
    public HwMinMethod() {

        List<StructField> inputType = new ArrayList<StructField>(5);
        inputType.add(DataTypes.createStructField("inputColumn0", DataTypes.DoubleType, true));
        inputType.add(DataTypes.createStructField("inputColumn1", DataTypes.DoubleType, true));
        inputType.add(DataTypes.createStructField("inputColumn2", DataTypes.DoubleType, true));
        inputType.add(DataTypes.createStructField("inputColumn3", DataTypes.DoubleType, true));
        inputType.add(DataTypes.createStructField("inputColumn4", DataTypes.DoubleType, true));

        inputSchemaType = DataTypes.createStructType(inputType);

        List<StructField> bufferType = new ArrayList<StructField>(1);
        bufferType.add(DataTypes.createStructField("minValue", DataTypes.DoubleType, true));
        bufferSchemaType = DataTypes.createStructType(bufferType);
    }

    /**
     * update aggregated data
     */
    @Override
    public void update(MutableAggregationBuffer buffer, Row input) {
        // Find min from the input parameter
        double minValue = ERROR_VALUE;

        for (int index = 0; index < input.size(); ++index) {
            // The first effective column always replaces the ERROR_VALUE start, later ones only
            // when strictly smaller; e.g. columns 4.0, 2.5, null give 2.5.
            if (isRowDataEffective(input, index) && (Double.compare((input.getDouble(index)), minValue) < 0
                    || !CommonMethod.isDoubleDataEffective(minValue))) {
                minValue = input.getDouble(index);
            }
        }

        if (isRowDataEffective(buffer, MIN_VALUE)) {
            double bufferValue = buffer.getDouble(MIN_VALUE);
            // The stored value is kept when smaller or when the row had no effective column; with
            // row minimum 2.5 and stored 1.0, 1.0 is written back.
            if (Double.compare(bufferValue, minValue) < 0
                    || !CommonMethod.isDoubleDataEffective(minValue)) {
                minValue = bufferValue;
            }
        }

        // Written every time, so with no effective data in the row or buffer the buffer holds
        // ERROR_VALUE.
        buffer.update(MIN_VALUE, minValue);

    }

    /**
     * merge less min value instead of updating min value
     */
    @Override
    public void merge(MutableAggregationBuffer buffer1, Row buffer2) {
        if (isRowDataEffective(buffer2, MIN_VALUE)) {
            // A buffer1 without a usable value takes buffer2's outright; an ineffective buffer2
            // changes nothing.
            if (isRowDataEffective(buffer1, MIN_VALUE)) {
                double buffer1Value = buffer1.getDouble(MIN_VALUE);

                double buffer2Value = buffer2.getDouble(MIN_VALUE);

                // Strictly smaller only, so equal minima leave buffer1 unchanged.
                if (0 > Double.compare(buffer2Value, buffer1Value)) {
                    buffer1.update(MIN_VALUE, buffer2Value);
                }
            } else {
                buffer1.update(MIN_VALUE, buffer2.getDouble(MIN_VALUE));
            }
        }
    }

    /**
     * return min value
     */
    @Override
    public Object evaluate(Row buffer) {
        if (isRowDataEffective(buffer, MIN_VALUE)) {
            return buffer.getDouble(MIN_VALUE);
        } else {
            return errorReturnValue();
        }

    }

}
