/*
 * Picks, within each group, the double value whose collection time is greatest, as a Spark
 * aggregate function. update and merge both keep a (time, value) pair in the buffer and replace it
 * only when a strictly later time arrives, so for equal times the pair seen first stays. Rows or
 * partial buffers whose value or time fails the inherited isRowDataEffective check are skipped.
 * evaluate returns errorReturnValue() when no effective pair was ever stored.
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
 * 保留最后一个有效的参数值。
 * 这里一共定义了两类字段
 *
 */
@TQLOperator(name = "NILATEST", type = OperatorType.SPARK)
public class HwLatestMethod extends UdafCommonMethod
{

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
     * serialVersionUID
     */
    private static final long serialVersionUID = -4759979625475524969L;

    /**
     * 定义用户自定义函数的构造函数
     */
    public HwLatestMethod()
    {
        List<StructField> inputFields = new ArrayList<StructField>(2);
        inputFields.add(DataTypes.createStructField("inputColumnValue", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("inputCollectionTime", DataTypes.LongType, true));
        inputSchemaType = DataTypes.createStructType(inputFields);

        List<StructField> bufferFields = new ArrayList<StructField>(2);
        // The buffer puts the time first and the value second, the reverse of the input order;
        // LATEST_COLUMN_TIME and LATEST_VALUE must match these positions.
        bufferFields.add(DataTypes.createStructField("latestCollectionTime", DataTypes.LongType, true));
        bufferFields.add(DataTypes.createStructField("latestValue", DataTypes.DoubleType, true));
        bufferSchemaType = DataTypes.createStructType(bufferFields);
    }

    @Override
    public void update(MutableAggregationBuffer buffer, Row input)
    {
        // Both the value and its time must pass the effectiveness check, or the row is dropped.
        if (!isRowDataEffective(input, INPUT_COLUMN_VALUE) || !isRowDataEffective(input, INPUT_COLLECTION_TIME))
        {
            return;
        }
        // An empty or ineffective buffer simply takes the row's pair.
        if (!isRowDataEffective(buffer, LATEST_COLUMN_TIME) || !isRowDataEffective(buffer, LATEST_VALUE))
        {
            buffer.update(LATEST_COLUMN_TIME, input.getLong(INPUT_COLLECTION_TIME));
            buffer.update(LATEST_VALUE, input.getDouble(INPUT_COLUMN_VALUE));
        } else
        {
            long collectionTime = input.getLong(INPUT_COLLECTION_TIME);
            long beforeTime = buffer.getLong(LATEST_COLUMN_TIME);
            // The two longs are compared through Double.compare, and only a strictly greater time
            // replaces the pair. Example: rows (10.0, 100), (7.0, 200) and (9.0, 150) leave time
            // 200 with value 7.0.
            if (0 < Double.compare(collectionTime, beforeTime))
            {
                buffer.update(LATEST_COLUMN_TIME, collectionTime);
                buffer.update(LATEST_VALUE, input.getDouble(INPUT_COLUMN_VALUE));
            }
        }
    }

    @Override
    public void merge(MutableAggregationBuffer buffer1, Row buffer2)
    {
        // A partial buffer without an effective pair has nothing to contribute.
        if (!isRowDataEffective(buffer2, LATEST_COLUMN_TIME) || !isRowDataEffective(buffer2, LATEST_VALUE))
        {
            return;
        }
        if (!isRowDataEffective(buffer1, LATEST_COLUMN_TIME) || !isRowDataEffective(buffer1, LATEST_VALUE))
        {
            buffer1.update(LATEST_COLUMN_TIME, buffer2.getLong(LATEST_COLUMN_TIME));
            buffer1.update(LATEST_VALUE, buffer2.getDouble(LATEST_VALUE));
        } else
        {
            long beforeTime = buffer1.getLong(LATEST_COLUMN_TIME);
            long newTime = buffer2.getLong(LATEST_COLUMN_TIME);
            // This follows the same rule as update: buffer2 wins only with a strictly later time,
            // so on a tie such as 200 and 200 buffer1's value is kept.
            if (0 < Double.compare(newTime, beforeTime))
            {
                buffer1.update(LATEST_COLUMN_TIME, newTime);
                buffer1.update(LATEST_VALUE, buffer2.getDouble(LATEST_VALUE));
            }
        }
    }

    @Override
    public Object evaluate(Row buffer)
    {
        // Both stored fields must be effective; otherwise no row ever qualified.
        if (!isRowDataEffective(buffer, LATEST_COLUMN_TIME) || !isRowDataEffective(buffer, LATEST_VALUE))
        {
            return errorReturnValue();
        }

        return buffer.getDouble(LATEST_VALUE);
    }

}
