/*
 * Base class for Spark user-defined aggregate functions, sharing constants and two helpers: a
 * check that an input column holds a usable number, and a merge of list buffers that skips entries
 * already present. The time units are in seconds, with a month of 30 days and a year of 365 days;
 * MS_IN_ONE_SEC converts them to milliseconds.
 */
package com.huawei.cloudsop.networkalgorithmcbb.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.expressions.UserDefinedAggregateFunction;

public abstract class UdafCommonMethod extends UserDefinedAggregateFunction
{
    private static final long serialVersionUID = -1861164448246179237L;

    // 表示无效数据的标记值
    public static final double ERROR_VALUE = -1.879048191e9;
    public static final int MS_IN_ONE_SEC = 1000;
    public static final int MIN_LAST_N = 1;
    
    public static final double DAILY_TIME_UNIT = 86400;
    public static final double YEARLY_TIME_UNIT = 31536000;
    public static final double MONTHLY_TIME_UNIT = 2592000;
    public static final double WEEKLY_TIME_UNIT = 604800;
    
    /*判断输入数据是否有效，即不为null或-1.879048191e9*/
    public boolean isRowDataEffective(Row input, int line)
    {
        // For a null cell this yields null; the isNullAt check comes first in the condition below,
        // so doubleValue is never called on it.
        Number rawValue = input.<Number>getAs(line);
        // Equality with the sentinel uses Double.compare, so only that exact value counts as
        // invalid.
        return input.isNullAt(line) == false
            && 0 != Double.compare(rawValue.doubleValue(), ERROR_VALUE);
    }
    
    /**
     * Appends to the buffer's list at index each entry of the merged buffer's list that it does not
     * hold yet, so every entry is kept once.
     */
    protected void mergeDistinct(MutableAggregationBuffer buffer, Row bufferMerge, int index)
    {
        // Copies the buffer's list, since it is written back below through update.
        List<Object> entries = new ArrayList<>(buffer.getList(index));
        for (Object entry : bufferMerge.getList(index))
        {
            // contains uses equals, so the merge costs O(n·m) and only repeats coming from the
            // merged buffer are skipped; duplicates already in the buffer stay.
            if (!entries.contains(entry))
            {
                entries.add(entry);
            }
        }
        buffer.update(index, entries);
    }
}
