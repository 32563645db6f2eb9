/*
 * Gives a typical hour of day for a group of millisecond timestamps. update turns each timestamp
 * into whole hours since the epoch and adds it to a running sum with a count, and merge adds
 * partial sums and counts. evaluate divides the sum by the count and wraps the result into 0-23,
 * or returns -1 when the sum is zero.
 */
package com.huawei.cloudsop.networkalgorithmcbb.skewnessthreshold.udafs;

import com.huawei.cloudsop.networkalgorithmcbb.common.UdafCommonMethod;
import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * hour-of-day信息计算, 将毫秒时间戳换算为小时数后求平均, 输出其在一天中的小时(0-23), 无数据时输出-1
 */
@TQLOperator(name = "NIaveHour", type = OperatorType.SPARK)
public class AveHour extends UdafCommonMethod {

    private static final long serialVersionUID = 6176440489553068650L;

    @Override
    public StructType inputSchema() {
        List<StructField> fields = new ArrayList<StructField>(1);
        // 输入列按照定义顺序放进去
        fields.add(DataTypes.createStructField("values", DataTypes.LongType, true));
        return DataTypes.createStructType(fields);
    }

    @Override
    public StructType bufferSchema() {
        // Slot 0 holds the summed hours and slot 1 the number of accepted rows, both as long.
        List<StructField> fields = new ArrayList<StructField>(2);
        fields.add(DataTypes.createStructField("mean", DataTypes.LongType, true));
        fields.add(DataTypes.createStructField("num", DataTypes.LongType, true));
        return DataTypes.createStructType(fields);
    }

    @Override
    public DataType dataType() {
        return DataTypes.IntegerType;
    }

    @Override
    public boolean deterministic() {
        return true;
    }

    @Override
    public void initialize(MutableAggregationBuffer buffer) {
        buffer.update(0, 0L);
        buffer.update(1, 0L);
    }

    /**
     * @param buffer 0为小时数累加和, 1为数据个数
     * @param data   传入的数据
     */

    @Override
    public void update(MutableAggregationBuffer buffer, Row data) {
        // Integer division floors each timestamp to whole hours before it is summed: 9000000 ms,
        // which is 2.5 h, adds 2.
        if (isRowDataEffective(data, 0)) {

            // AVG-MEAN
            buffer.update(0, buffer.getLong(0) + data.getLong(0) / 3600000);

            // AVG-NUM
            buffer.update(1, buffer.getLong(1) + 1L);
        }
    }

    @Override
    public void merge(MutableAggregationBuffer buffer1, Row buffer2) {
        // Sum and count are added only when both pass the check, so one is never added without the
        // other.
        if (isRowDataEffective(buffer2, 0) && isRowDataEffective(buffer2, 1)) {
            // AVG-MEAN
            buffer1.update(0, buffer1.getLong(0) + buffer2.getLong(0));
            // AVG-NUM
            buffer1.update(1, buffer1.getLong(1) + buffer2.getLong(1));
        }
    }

    @Override
    public Object evaluate(Row buffer) {
        // A zero sum returns -1, which also covers a group with no accepted rows and so comes
        // before dividing by the count.
        if (buffer.getLong(0) == 0L) {
            return -1;
        } else {
            // The mean is floored by long division and then reduced modulo 24: hours 48 and 50 sum
            // to 98 over 2 rows, giving 49, which is hour 1.
            long hour = buffer.getLong(0) / buffer.getLong(1);
            return (int) (hour % 24L);
        }
    }
}
