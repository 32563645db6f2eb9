/*
 * Aggregates a nullable double column into its largest effective value as a Spark aggregate
 * function. update appends each row that passes the inherited isRowDataEffective check to an array
 * held in the buffer, and merge concatenates two partial arrays. evaluate sorts a copy in
 * descending order and returns its head. Duplicates are all kept, and an aggregate that never
 * received an effective value returns errorReturnValue().
 */
package com.huawei.nce.analyzer.baseoperator.udaf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.common.UdafCommonMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;

@TQLOperator(name = "NIEFFECTIVE", type = OperatorType.SPARK)
public class HwEffectiveMethod extends UdafCommonMethod
{

    /**
     * Position of the single double argument in the input row.
     */
    private static final int INPUT_COLOMN = 0;

    /**
     * Position of the array of collected values in the buffer.
     */
    private static final int BUFFER_COLOMN = 0;

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -4533777421560854905L;

    /**
     * 定义用户自定义函数的构造函数
     */
    public HwEffectiveMethod()
    {
        List<StructField> inputFields = new ArrayList<StructField>(5);
        inputFields.add(DataTypes.createStructField("inputColomn", DataTypes.DoubleType, true));
        inputSchemaType = DataTypes.createStructType(inputFields);

        List<StructField> bufferFields = new ArrayList<StructField>(3);
        bufferFields.add(DataTypes.createStructField("bufferColumn",
                DataTypes.createArrayType(DataTypes.DoubleType),
                true));
        bufferSchemaType = DataTypes.createStructType(bufferFields);
    }

    @Override
    public void merge(MutableAggregationBuffer buffer1, Row buffer2)
    {
        // A partition that saw no effective row leaves its array null, so it contributes nothing.
        if (!buffer2.isNullAt(BUFFER_COLOMN))
        {
            if (buffer1.isNullAt(BUFFER_COLOMN))
            {
                // When buffer1 is still empty, buffer2's list is adopted as it is.
                buffer1.update(BUFFER_COLOMN, buffer2.getList(BUFFER_COLOMN));
            } else
            {
                // When both sides hold values, a new list is built from buffer1's entries followed
                // by buffer2's, e.g. [3.0] and [5.0, 1.0] give [3.0, 5.0, 1.0]; the order does not
                // matter because evaluate sorts.
                List<Double> iniVal = new ArrayList<Double>();
                iniVal.addAll(buffer1.getList(BUFFER_COLOMN));
                iniVal.addAll(buffer2.getList(BUFFER_COLOMN));

                buffer1.update(BUFFER_COLOMN, iniVal);
            }
        }
    }

    @Override
    public void update(MutableAggregationBuffer buffer, Row input)
    {
        // Rows rejected by the inherited effectiveness check are ignored, leaving the buffer
        // untouched and possibly still null.
        if (!isRowDataEffective(input, INPUT_COLOMN))
        {
            return;
        }

        // The buffer list is rebuilt on every row: a fresh list holding the old entries plus the
        // new value is written back whole.
        List<Double> iniVal = new ArrayList<Double>();
        if (buffer.isNullAt(BUFFER_COLOMN))
        {
            // The input is read with BUFFER_COLOMN, which has the same value as INPUT_COLOMN (both
            // 0).
            iniVal.add(input.getDouble(BUFFER_COLOMN));
            buffer.update(BUFFER_COLOMN, iniVal);
        } else
        {
            iniVal.addAll(buffer.getList(BUFFER_COLOMN));
            iniVal.add(input.getDouble(BUFFER_COLOMN));
        }

        buffer.update(BUFFER_COLOMN, iniVal);
    }

    @Override
    public Object evaluate(Row buffer)
    {
        if (buffer.isNullAt(BUFFER_COLOMN))
        {
            return errorReturnValue();
        }

        // An array that is present but empty also yields the error value.
        int size = buffer.getList(BUFFER_COLOMN).size();
        if (size > 0)
        {
            ArrayList<Double> sortList = new ArrayList<Double>(size);
            sortList.addAll(buffer.getList(BUFFER_COLOMN));
            // Sorting a copy in reverse natural order puts the maximum first: [3.0, 5.0, 1.0]
            // becomes [5.0, 3.0, 1.0] and 5.0 is returned.
            Collections.sort(sortList, Collections.reverseOrder());

            return sortList.get(0);
        } else
        {
            return errorReturnValue();
        }
    }

}
