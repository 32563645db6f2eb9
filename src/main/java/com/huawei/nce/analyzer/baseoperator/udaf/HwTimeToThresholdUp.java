/*
 * Spark aggregate that collects timestamped history values into a map and estimates how many
 * collection periods remain until the series reaches a predicted value. update adds one valid
 * input row per call, and merge unions partial buffers. evaluate fits a linear regression over the
 * recent window in calculateTrend and returns errorReturnValue when fields are missing or the
 * result fails validOutput. Input and buffer schemas both use slots 0 to 3, so the index constants
 * are shared: slot 0 is the single value in the input but the whole map in the buffer.
 */
package com.huawei.nce.analyzer.baseoperator.udaf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.common.CommonMethod;
import com.huawei.nce.analyzer.baseoperator.common.SimpleRegression;
import com.huawei.nce.analyzer.baseoperator.common.UdafCommonMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;

@TQLOperator(name = "NITIMETOTHRESHOLDUP", type = OperatorType.SPARK)
public class HwTimeToThresholdUp extends UdafCommonMethod {
    private static final long serialVersionUID = 2920852874033059980L;

    /**
     * Indexes into the input row; BUFFER_VALUE and CURRENT_COLLECTION_TIME address the same
     * positions in the buffer row.
     */
    private static final int HISTORY_VALUE = 0;

    private static final int PREDICTED_VALUE = 1;

    private static final int LAST_N = 2;

    private static final int HISTORY_COLLECTION_TIME = 3;

    private static final int BUFFER_VALUE = 0;

    /**
     * Equals HISTORY_COLLECTION_TIME (3), so the buffer's reference time and the input's sample
     * timestamp occupy the same slot in their rows.
     */
    private static final int CURRENT_COLLECTION_TIME = 3;

    public HwTimeToThresholdUp() {
        List<StructField> inputFields = new ArrayList<StructField>(4);
        inputFields.add(DataTypes.createStructField("historyValue", DataTypes.DoubleType, true));//历史数据
        inputFields.add(DataTypes.createStructField("predictedValue", DataTypes.DoubleType, true));//预测值
        inputFields.add(DataTypes.createStructField("lastN", DataTypes.DoubleType, true));//过去N期
        inputFields.add(DataTypes.createStructField("historyCollectionTime", DataTypes.LongType, true));//时间戳
        inputSchemaType = DataTypes.createStructType(inputFields);

        List<StructField> bufferFields = new ArrayList<StructField>(4);
        // Keyed by timestamp, so two samples with the same timestamp keep only the value written
        // last.
        bufferFields.add(DataTypes.createStructField("bufferValue", DataTypes.createMapType(DataTypes.LongType, DataTypes.DoubleType), true));//所有历史数据,map形式
        bufferFields.add(DataTypes.createStructField("predictedValue", DataTypes.DoubleType, true));//预测值
        bufferFields.add(DataTypes.createStructField("lastN", DataTypes.DoubleType, true));//过去N期
        bufferFields.add(DataTypes.createStructField("currentCollectionTime", DataTypes.LongType, true));//当前采集时间
        bufferSchemaType = DataTypes.createStructType(bufferFields);
    }

    @Override
    public void merge(MutableAggregationBuffer buffer1, Row buffer2) {
        // A partial buffer without a map, or with an ineffective predicted value or lastN,
        // contributes nothing and buffer1 is left as it was.
        if (buffer2.isNullAt(BUFFER_VALUE) || !isRowDataEffective(buffer2, PREDICTED_VALUE) || !isRowDataEffective(buffer2, LAST_N)) {
            return;
        }
        if (buffer1.isNullAt(BUFFER_VALUE)) {
            buffer1.update(BUFFER_VALUE, buffer2.getJavaMap(BUFFER_VALUE));
        } else {
            // A fresh map receives buffer1's entries first, so for a shared timestamp buffer2's
            // value overwrites buffer1's.
            Map<Long, Double> bufferValue = new HashMap<Long, Double>();
            bufferValue.putAll(buffer1.getJavaMap(BUFFER_VALUE));
            bufferValue.putAll(buffer2.getJavaMap(BUFFER_VALUE));
            buffer1.update(BUFFER_VALUE, bufferValue);
        }
        // The predicted value and lastN are taken from whichever buffer is merged last, not
        // combined.
        buffer1.update(PREDICTED_VALUE, buffer2.getDouble(PREDICTED_VALUE));
        buffer1.update(LAST_N, buffer2.getDouble(LAST_N));
        // The earlier reference time is kept when buffer1 already has one, e.g. 1000 and 1200 give
        // 1000; otherwise buffer2's time is copied in.
        if (isRowDataEffective(buffer1, HISTORY_COLLECTION_TIME)) {
            buffer1.update(CURRENT_COLLECTION_TIME, Math.min(buffer1.getLong(CURRENT_COLLECTION_TIME), buffer2.getLong(CURRENT_COLLECTION_TIME)));
        } else {
            buffer1.update(CURRENT_COLLECTION_TIME, buffer2.getLong(CURRENT_COLLECTION_TIME));
        }
    }

    @Override
    public void update(MutableAggregationBuffer buffer, Row input) {
        // Wall-clock time is stamped on the first call before the input is validated, so a buffer
        // that only sees invalid rows still gets a reference time.
        if (buffer.isNullAt(CURRENT_COLLECTION_TIME)) {
            buffer.update(CURRENT_COLLECTION_TIME, System.currentTimeMillis());
        }
        // A row with any of its four fields ineffective is skipped and the buffer keeps its
        // earlier values.
        if (!isRowDataEffective(input, HISTORY_VALUE) || !isRowDataEffective(input, PREDICTED_VALUE) || !isRowDataEffective(input, LAST_N)
                || !isRowDataEffective(input, HISTORY_COLLECTION_TIME)) {
            return;
        }
        Map<Long, Double> bufferValue = new HashMap<Long, Double>();
        // An absent or ineffective map is replaced by a one-entry map; otherwise the old entries
        // are copied and the new sample added, replacing any value at the same timestamp.
        if (buffer.isNullAt(BUFFER_VALUE) || !isRowDataEffective(buffer.getJavaMap(BUFFER_VALUE))) {
            //首条数据直接写入
            bufferValue.put(input.getLong(HISTORY_COLLECTION_TIME), input.getDouble(HISTORY_VALUE));
            buffer.update(BUFFER_VALUE, bufferValue);
        } else {
            bufferValue.putAll(buffer.getJavaMap(BUFFER_VALUE));
            bufferValue.put(input.getLong(HISTORY_COLLECTION_TIME), input.getDouble(HISTORY_VALUE));

            buffer.update(BUFFER_VALUE, bufferValue);
        }
        // Each valid row overwrites these, so the values from the last row processed win.
        buffer.update(PREDICTED_VALUE, input.getDouble(PREDICTED_VALUE));
        buffer.update(LAST_N, input.getDouble(LAST_N));
    }

    @Override
    public Object evaluate(Row buffer) {
        // The reference time in slot 3 is not checked here.
        if (buffer.isNullAt(BUFFER_VALUE) || buffer.isNullAt(PREDICTED_VALUE) || buffer.isNullAt(LAST_N)) {
            return errorReturnValue();
        }

        double finalValue = calculateTrend(buffer.<Long,Double>getJavaMap(BUFFER_VALUE), buffer.getDouble(PREDICTED_VALUE), buffer.getDouble(LAST_N),
                buffer.getLong(CURRENT_COLLECTION_TIME));
        // Both ERROR_VALUE from calculateTrend and any other value that validOutput rejects become
        // errorReturnValue.
        if (!validOutput(finalValue)) {
            return errorReturnValue();
        }
        return finalValue;

    }

    /**
     * Example: with a period of 86400000 ms, lastN 12 and a shifted collection time T, samples with
     * positive timestamps after T - 1036800000 feed the regression. A predicted time of T + 259200000
     * then gives 3.0 periods.
     */
    private double calculateTrend(Map<Long, Double> map, double predictedValue, double lastN, Long currentCollectTime) {
        // Stays ERROR_VALUE when canCalculate or supportedTimeUnit rejects the data.
        double predictedTimeUnits = ERROR_VALUE;
        List<Map.Entry<Long, Double>> list = new ArrayList<Map.Entry<Long, Double>>(map.entrySet());
        // Entries are sorted by ascending timestamp before getPeriodTime sees them.
        list.sort((o1, o2) -> o1.getKey().compareTo(o2.getKey()));
        Long periodTime = getPeriodTime(list);
        // The reference point is moved back one period, and both the window and the result are
        // measured from it.
        Long currentCollectionTime = currentCollectTime - periodTime;

        SimpleRegression regressionCalculator = new SimpleRegression();
        int countValidValues = 0;
        for (Map.Entry<Long, Double> mapping : list) {
            // Both the timestamp and the value must pass isDoubleDataEffective.
            if (CommonMethod.isDoubleDataEffective(mapping.getKey().doubleValue())
                    && CommonMethod.isDoubleDataEffective(mapping.getValue())) {
                if (mapping.getKey() > 0
                        && Double.compare(mapping.getKey(), (currentCollectionTime - lastN * periodTime)) > 0) {
                    regressionCalculator.addData(mapping.getKey(), mapping.getValue());
                    countValidValues++;
                }
            }
        }
        //预测到达阈值的时间,以采集周期为单位
        if (canCalculate(countValidValues, lastN) && supportedTimeUnit(periodTime)) {
            // predictTime gives the timestamp at which the fitted line reaches predictedValue; the
            // difference from the shifted reference, divided by the period, gives periods,
            // negative when it lies before the reference.
            double predictedTime = regressionCalculator.predictTime(predictedValue);
            predictedTimeUnits = (predictedTime - currentCollectionTime) / periodTime;
        }
        return predictedTimeUnits;
    }
}
