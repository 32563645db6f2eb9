/*
 * Finds the collection time at which the largest value occurred, keeping the current maximum and
 * its time together in a two-field buffer. update replaces the pair only when a row's value is
 * strictly larger, merge applies the same rule between partial buffers, and evaluate returns the
 * stored time as a double rather than the value. Rows or buffers where either field is not
 * effective are skipped, so value and time are always written as a pair.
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
 * max function class
 * 
 */
@TQLOperator(name = "NIMAXTIME", type = OperatorType.SPARK)
public class HwMaxTimeMethod extends UdafCommonMethod {
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 4862594269486718767L;

    /**
     * Input column indexes: the measured value, then its collection time.
     */
    private static final int COLLECTION_VALUE = 0;

    private static final int COLLECTION_TIME = 1;

    /**
     * Buffer field indexes; they equal the input indexes numerically but address the buffer
     * schema.
     */
    private static final int MAX_VALUE = 0;

    private static final int MAX_TIME = 1;

    /**
     * 初始化最大值方法参数名称和数据类型
     */
    public HwMaxTimeMethod() {

        List<StructField> inputType = new ArrayList<StructField>(2);
        inputType.add(DataTypes.createStructField("collectionValue", DataTypes.DoubleType, true));
        inputType.add(DataTypes.createStructField("collectionTime", DataTypes.LongType, true));

        inputSchemaType = DataTypes.createStructType(inputType);

        List<StructField> bufferType = new ArrayList<StructField>(2);
        bufferType.add(DataTypes.createStructField("maxValue", DataTypes.DoubleType, true));
        bufferType.add(DataTypes.createStructField("maxTime", DataTypes.LongType, true));

        bufferSchemaType = DataTypes.createStructType(bufferType);
    }

    /**
     * 更新聚合数据
     */
    @Override
    public void update(MutableAggregationBuffer buffer, Row input) {
        if (isRowDataEffective(input, COLLECTION_VALUE) && isRowDataEffective(input, COLLECTION_TIME)) {
            // The buffer counts as set only when both fields are effective; otherwise the row's
            // pair seeds it directly.
            if (isRowDataEffective(buffer, MAX_VALUE) && isRowDataEffective(buffer, MAX_TIME)) {
                double maxValue = input.getDouble(COLLECTION_VALUE);
                Long maxTime = input.getLong(COLLECTION_TIME);
                // Strict comparison keeps the earliest-seen time on ties: rows (5.0, 100), (8.0,
                // 200), (8.0, 300) end with 8.0 at time 200, and evaluate returns 200.0.
                if (Double.compare(maxValue, buffer.getDouble(MAX_VALUE)) > 0) {
                    buffer.update(MAX_VALUE, maxValue);
                    buffer.update(MAX_TIME, maxTime);
                }
            } else {
                buffer.update(MAX_VALUE, input.getDouble(COLLECTION_VALUE));
                buffer.update(MAX_TIME, input.getLong(COLLECTION_TIME));
            }
        }
    }

    /**
     * 将新数据合并到以前数据中
     */
    @Override
    public void merge(MutableAggregationBuffer buffer1, Row buffer2) {
        if (isRowDataEffective(buffer2, MAX_VALUE) && isRowDataEffective(buffer2, MAX_TIME)) {

            if (isRowDataEffective(buffer1, MAX_VALUE) && isRowDataEffective(buffer1, MAX_TIME)) {
                double buffer1Value = buffer1.getDouble(MAX_VALUE);

                double buffer2Value = buffer2.getDouble(MAX_VALUE);

                long buffer2Time = buffer2.getLong(MAX_TIME);

                // On equal maxima buffer1's time is kept, so which time survives a tie depends on
                // the order in which partial buffers are merged.
                if (0 < Double.compare(buffer2Value, buffer1Value)) {
                    buffer1.update(MAX_VALUE, buffer2Value);
                    buffer1.update(MAX_TIME, buffer2Time);
                }
            } else {
                buffer1.update(MAX_VALUE, buffer2.getDouble(MAX_VALUE));
                buffer1.update(MAX_TIME, buffer2.getLong(MAX_TIME));
            }
        }
    }

    /**
     *
     * 返回处理结果
     */
    @Override
    public Object evaluate(Row buffer) {
        if (isRowDataEffective(buffer, MAX_VALUE) && isRowDataEffective(buffer, MAX_TIME)) {
            // Only the time is reported; the maximum value serves solely to choose it.
            Long timeStamp = buffer.getLong(MAX_TIME);
            return timeStamp.doubleValue();
        } else {
            return errorReturnValue();
        }
    }

}
