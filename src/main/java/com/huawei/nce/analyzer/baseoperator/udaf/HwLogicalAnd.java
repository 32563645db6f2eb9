/*
 * Combines up to five double columns per row, and all rows of a group, with bitwise AND as a Spark
 * aggregate function. Each effective value is truncated to a long. update ANDs it into a long kept
 * in the buffer, seeding that long with the first effective value, and merge ANDs two partial
 * results. evaluate returns the result as a double, or errorReturnValue() when it fails the
 * effectiveness check.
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
 *  对输入值进行按位求与运算
 *
 */
@TQLOperator(name = "NIAND", type = OperatorType.SPARK)
public class HwLogicalAnd extends UdafCommonMethod
{
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -3937194823936781672L;

    /**
     * Position of the running AND result in the buffer, whose field is declared non-nullable.
     */
    private static final int BUF_VALUE_INDEX = 0;

    /**
     * 定义用户自定义函数的构造函数
     */
    public HwLogicalAnd()
    {
        List<StructField> inputFields = new ArrayList<StructField>(5);
        inputFields.add(DataTypes.createStructField("inputColumn0", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("inputColumn1", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("inputColumn2", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("inputColumn3", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("inputColumn4", DataTypes.DoubleType, true));
        inputSchemaType = DataTypes.createStructType(inputFields);

        List<StructField> bufferFields = new ArrayList<StructField>(1);
        bufferFields.add(DataTypes.createStructField("tmpValue", DataTypes.LongType, false));
        bufferSchemaType = DataTypes.createStructType(bufferFields);
    }

    @Override
    public void update(MutableAggregationBuffer buffer, Row input)
    {
        // ERROR_VALUE_LONG marks an accumulator with no value yet; the first effective input
        // replaces it.
        Long tmpValue = ERROR_VALUE_LONG;
        if (isRowDataEffectiveLong(buffer, BUF_VALUE_INDEX))
        {
            tmpValue = buffer.getLong(BUF_VALUE_INDEX);
        }

        for (int index = 0; index < input.size(); index++)
        {
            // With a value already held, the input truncated to long is ANDed in: 12.0 then 10.0
            // gives 1100 & 1010 = 1000, i.e. 8, and 12.9 is taken as 12.
            if (isRowDataEffective(input, index) && CommonMethod.isLongDataEffective(tmpValue))
            {
                Double inputValue = input.getDouble(index);
                tmpValue = tmpValue & inputValue.longValue();
            } else if (isRowDataEffectiveLong(input, index))
            {
                Double inputValue = input.getDouble(index);
                tmpValue = inputValue.longValue();
            }
        }

        // The result is written even when no column was effective, so the buffer then holds the
        // marker.
        buffer.update(BUF_VALUE_INDEX, tmpValue);
    }

    @Override
    public void merge(MutableAggregationBuffer buffer1, Row buffer2)
    {
        // A partial result that fails the long check is skipped. A failing buffer1 takes buffer2's
        // value; otherwise the two are ANDed, so 8 and 12 stay 8.
        if (isRowDataEffectiveLong(buffer2, BUF_VALUE_INDEX))
        {
            if (isRowDataEffectiveLong(buffer1, BUF_VALUE_INDEX))
            {
                Long buffer1Value = buffer1.getLong(BUF_VALUE_INDEX);
                Long buffer2Value = buffer2.getLong(BUF_VALUE_INDEX);
                buffer1Value = buffer1Value & buffer2Value;
                buffer1.update(BUF_VALUE_INDEX, buffer1Value);
            } else
            {
                buffer1.update(BUF_VALUE_INDEX, buffer2.getLong(BUF_VALUE_INDEX));
            }
        }
    }

    @Override
    public Object evaluate(Row buffer)
    {
        // The stored long goes through the plain effectiveness check before it is widened to
        // double.
        if (!isRowDataEffective(buffer, BUF_VALUE_INDEX))
        {
            return errorReturnValue();
        }
        Long longValue = buffer.getLong(BUF_VALUE_INDEX);
        return longValue.doubleValue();
    }

}
