/*
 * String counterpart of the latest-value aggregate: for each group it returns the string whose
 * collection time is greatest. The buffer holds a (time, string) pair that update and merge
 * replace only on a strictly later time, so among equal times the first-seen pair stays. The time
 * must pass the inherited isRowDataEffective check, while the string only has to be non-null, so
 * an empty string is a valid result. With no qualifying row, evaluate returns null rather than an
 * error value.
 */
package com.huawei.nce.analyzer.baseoperator.udaf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.common.UdafCommonMethod;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;

/**
 *
 * 保留最后一个有效的参数值。
 * 这里一共定义了两类字段
 *
 */
@TQLOperator(name = "NILATESTSTR", type = OperatorType.SPARK)
public class HwLatestStrMethod extends UdafCommonMethod
{
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -4759979625475524969L;

    /**
     * 表示 数值列 在输入字段中的index
     */
    private static final int INPUT_COLUMN_VALUE = 0;

    /**
     * 表示 采集时间列 在输入字段中的index
     */
    private static final int INPUT_COLLECTION_TIME = 1;

    /**
     * 表示 采集时间列 在输出字段中的index
     */
    private static final int LATEST_COLUMN_TIME = 0;

    /**
     * 表示 数值列 在输出字段中的index
     */
    private static final int LATEST_VALUE = 1;

    /**
     * 定义用户自定义函数的构造函数
     */
    public HwLatestStrMethod()
    {
        List<StructField> inputFields = new ArrayList<StructField>(2);
        inputFields.add(DataTypes.createStructField("inputColumnValue", DataTypes.StringType, true));
        inputFields.add(DataTypes.createStructField("inputCollectionTime", DataTypes.LongType, true));
        inputSchemaType = DataTypes.createStructType(inputFields);

        List<StructField> bufferFields = new ArrayList<StructField>(2);
        bufferFields.add(DataTypes.createStructField("latestCollectionTime", DataTypes.LongType, true));
        // The buffer puts the time at index 0 and the string at index 1, swapped relative to the
        // input row.
        bufferFields.add(DataTypes.createStructField("latestValue", DataTypes.StringType, true));
        bufferSchemaType = DataTypes.createStructType(bufferFields);
    }

    /**
     * Declares a string result, matching the String that evaluate returns.
     */
    @Override
    public DataType dataType()
    {
        return DataTypes.StringType;
    }

    @Override
    public void update(MutableAggregationBuffer buffer, Row input)
    {
        // The string is only null-checked; the numeric effectiveness check is applied to the time
        // alone.
        if (!isRowDataEffective(input, INPUT_COLLECTION_TIME) || input.isNullAt(INPUT_COLUMN_VALUE))
        {
            return;
        }
        // A buffer lacking an effective time or a string adopts the row's pair as it is.
        if (!isRowDataEffective(buffer, LATEST_COLUMN_TIME) || buffer.isNullAt(LATEST_VALUE))
        {
            buffer.update(LATEST_COLUMN_TIME, input.getLong(INPUT_COLLECTION_TIME));
            buffer.update(LATEST_VALUE, input.getString(INPUT_COLUMN_VALUE));
        } else
        {
            long collectionTime = input.getLong(INPUT_COLLECTION_TIME);
            long beforeTime = buffer.getLong(LATEST_COLUMN_TIME);
            // The pair is replaced only when the new time is strictly greater. For example, ("a",
            // 5) then ("b", 5) keeps "a", and a later ("c", 9) gives "c".
            if (0 < Double.compare(collectionTime, beforeTime))
            {
                buffer.update(LATEST_COLUMN_TIME, collectionTime);
                buffer.update(LATEST_VALUE, input.getString(INPUT_COLUMN_VALUE));
            }
        }
    }

    @Override
    public void merge(MutableAggregationBuffer buffer1, Row buffer2)
    {
        // Partial buffers that never stored a pair are skipped.
        if (!isRowDataEffective(buffer2, LATEST_COLUMN_TIME) || buffer2.isNullAt(LATEST_VALUE))
        {
            return;
        }
        if (!isRowDataEffective(buffer1, LATEST_COLUMN_TIME) || buffer1.isNullAt(LATEST_VALUE))
        {
            buffer1.update(LATEST_COLUMN_TIME, buffer2.getLong(LATEST_COLUMN_TIME));
            buffer1.update(LATEST_VALUE, buffer2.getString(LATEST_VALUE));
        } else
        {
            long beforeTime = buffer1.getLong(LATEST_COLUMN_TIME);
            long newTime = buffer2.getLong(LATEST_COLUMN_TIME);
            // On equal times buffer1's string is kept.
            if (0 < Double.compare(newTime, beforeTime))
            {
                buffer1.update(LATEST_COLUMN_TIME, newTime);
                buffer1.update(LATEST_VALUE, buffer2.getString(LATEST_VALUE));
            }
        }
    }

    @Override
    public Object evaluate(Row buffer)
    {
        // Null rather than errorReturnValue() signals that no pair was collected, so the
        // aggregate's result is null.
        if (!isRowDataEffective(buffer, LATEST_COLUMN_TIME) || buffer.isNullAt(LATEST_VALUE))
        {
            return null;
        }
        return buffer.getString(LATEST_VALUE);
    }

}
