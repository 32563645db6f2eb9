/*
 * Forecasts a future value of a metric by fitting a least-squares line to recent (collection time,
 * value) samples, as a Spark aggregate function. update stores each effective sample in a map
 * keyed by its collection time, copies nextN, lastN and timeUnit from the latest effective row,
 * and stamps the buffer with the wall-clock time on its first call. merge unions the maps and
 * keeps the earlier stamp. evaluate hands everything to calculateTrend, which derives the sampling
 * period, keeps samples inside a look-back window before the stamp, and asks SimpleRegression for
 * the value at the time computed by getFutureTime.
 */
package com.huawei.nce.analyzer.baseoperator.udaf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.common.CommonMethod;
import com.huawei.nce.analyzer.baseoperator.common.SimpleRegression;
import com.huawei.nce.analyzer.baseoperator.common.UdafCommonMethod;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;

/**
 * 最小二乘趋势算法
 *
 */
@TQLOperator(name = "NILSTREND", type = OperatorType.SPARK)
public class HwLeastSquareTrendMethod extends UdafCommonMethod
{

    /**
     * These are input row positions: the sample value, the forecast horizon nextN, the look-back
     * length lastN, the period multiplier timeUnit and the sample's collection time.
     */
    private static final int HISTORY_VALUE = 0;

    private static final int NEXT_N = 1;

    private static final int LAST_N = 2;

    private static final int TIME_UNIT = 3;

    private static final int HISTORY_COLLECTION_TIME = 4;

    /**
     * This is the buffer position of the time-to-value map; the buffer keeps nextN, lastN and
     * timeUnit at the same positions they have in the input.
     */
    private static final int BUFFER_VALUE = 0;

    /**
     * This is the buffer position of the stamp written by update. It shares index 4 with
     * HISTORY_COLLECTION_TIME, so merge's uses of that constant on buffers read and write this
     * stamp.
     */
    private static final int CURRENT_COLLECTION_TIME = 4;

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 2920852874033059980L;

    /**
     * 定义用户自定义函数的构造函数
     */
    public HwLeastSquareTrendMethod()
    {
        List<StructField> inputFields = new ArrayList<StructField>(5);
        inputFields.add(DataTypes.createStructField("historyValue", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("nextN", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("lastN", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("timeUnit", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("historyCollectionTime", DataTypes.LongType, true));
        inputSchemaType = DataTypes.createStructType(inputFields);

        List<StructField> bufferFields = new ArrayList<StructField>(5);
        bufferFields.add(DataTypes.createStructField("bufferValue",
                DataTypes.createMapType(DataTypes.LongType, DataTypes.DoubleType),
                true));
        bufferFields.add(DataTypes.createStructField("nextN", DataTypes.DoubleType, true));
        bufferFields.add(DataTypes.createStructField("lastN", DataTypes.DoubleType, true));
        bufferFields.add(DataTypes.createStructField("timeUnit", DataTypes.DoubleType, true));
        bufferFields.add(DataTypes.createStructField("currentCollectionTime", DataTypes.LongType, true));
        bufferSchemaType = DataTypes.createStructType(bufferFields);
    }

    @Override
    public void merge(MutableAggregationBuffer buffer1, Row buffer2)
    {
        // A partial buffer is ignored if it has no map, or if any parameter or its stamp fails the
        // effectiveness check.
        if (buffer2.isNullAt(BUFFER_VALUE)
                || !isRowDataEffective(buffer2, NEXT_N)
                || !isRowDataEffective(buffer2, LAST_N)
                || !isRowDataEffective(buffer2, TIME_UNIT)
                || !isRowDataEffective(buffer2, HISTORY_COLLECTION_TIME))
        {
            return;
        }
        if (buffer1.isNullAt(BUFFER_VALUE))
        {
            buffer1.update(BUFFER_VALUE, buffer2.getJavaMap(BUFFER_VALUE));
        } else
        {
            // The maps are unioned; for a collection time present in both, buffer2's value
            // overwrites buffer1's.
            Map<Long, Double> bufferValue = new HashMap<Long, Double>();
            bufferValue.putAll(buffer1.getJavaMap(BUFFER_VALUE));
            bufferValue.putAll(buffer2.getJavaMap(BUFFER_VALUE));

            buffer1.update(BUFFER_VALUE, bufferValue);
        }
        // Parameters come from whichever buffer merges last, so if rows carry differing nextN,
        // lastN or timeUnit the result depends on merge order.
        buffer1.update(NEXT_N, buffer2.getDouble(NEXT_N));
        buffer1.update(LAST_N, buffer2.getDouble(LAST_N));
        buffer1.update(TIME_UNIT, buffer2.getDouble(TIME_UNIT));
        // The earlier of the two stamps is kept, e.g. 1,000,500 and 1,000,200 give 1,000,200.
        if (isRowDataEffective(buffer1, HISTORY_COLLECTION_TIME))
        {
            buffer1.update(HISTORY_COLLECTION_TIME,
                    Math.min(buffer1.getLong(HISTORY_COLLECTION_TIME), buffer2.getLong(HISTORY_COLLECTION_TIME)));
        } else
        {
            buffer1.update(HISTORY_COLLECTION_TIME, buffer2.getLong(HISTORY_COLLECTION_TIME));
        }
    }

    @Override
    public void update(MutableAggregationBuffer buffer, Row input)
    {
        // The stamp is set before the input is validated, so a partition holding only ineffective
        // rows still records the time of its first row.
        if (buffer.isNullAt(CURRENT_COLLECTION_TIME))
        {
            buffer.update(CURRENT_COLLECTION_TIME, System.currentTimeMillis());
        }
        if (!isRowDataEffective(input, HISTORY_VALUE)
                || !isRowDataEffective(input, NEXT_N)
                || !isRowDataEffective(input, LAST_N)
                || !isRowDataEffective(input, TIME_UNIT)
                || !isRowDataEffective(input, HISTORY_COLLECTION_TIME))
        {
            return;
        }
        Map<Long, Double> bufferValue = new HashMap<Long, Double>();
        // A null map, or one the map overload of isRowDataEffective rejects, is restarted with
        // only this sample.
        if (buffer.isNullAt(BUFFER_VALUE) || !isRowDataEffective(buffer.getJavaMap(BUFFER_VALUE)))
        {
            bufferValue.put(input.getLong(HISTORY_COLLECTION_TIME), input.getDouble(HISTORY_VALUE));
            buffer.update(BUFFER_VALUE, bufferValue);
        } else
        {
            // The map is copied and the sample inserted; a repeated collection time overwrites the
            // older value.
            bufferValue.putAll(buffer.getJavaMap(BUFFER_VALUE));
            bufferValue.put(input.getLong(HISTORY_COLLECTION_TIME), input.getDouble(HISTORY_VALUE));
            buffer.update(BUFFER_VALUE, bufferValue);
        }
        // The latest effective row's parameters replace the stored ones.
        buffer.update(NEXT_N, input.getDouble(NEXT_N));
        buffer.update(LAST_N, input.getDouble(LAST_N));
        buffer.update(TIME_UNIT, input.getDouble(TIME_UNIT));
    }

    @Override
    public Object evaluate(Row buffer)
    {
        // A missing map or parameter means no effective row arrived.
        if (buffer.isNullAt(BUFFER_VALUE)
                || buffer.isNullAt(NEXT_N)
                || buffer.isNullAt(LAST_N)
                || buffer.isNullAt(TIME_UNIT))
        {
            return errorReturnValue();
        }

        double finalValue = calculateTrend(buffer.getJavaMap(BUFFER_VALUE),
                buffer.getDouble(NEXT_N),
                buffer.getDouble(LAST_N),
                buffer.getDouble(TIME_UNIT),
                buffer.getLong(CURRENT_COLLECTION_TIME));

        // The prediction passes through the inherited validOutput check, and a rejected value
        // becomes errorReturnValue().
        if (!validOutput(finalValue))
        {
            return errorReturnValue();
        }

        return finalValue;
    }

    private double calculateTrend(Map<Long, Double> map, double nextN, double lastN, double time,
            Long currentCollectTime)
    {
        double predictedFutureValue = ERROR_VALUE;
        // Entries are sorted by collection time before getPeriodTime derives the sampling period
        // from them.
        List<Map.Entry<Long, Double>> list = new ArrayList<Map.Entry<Long, Double>>(map.entrySet());
        list.sort(Comparator.comparing(Map.Entry::getKey));

        Long periodTime = getPeriodTime(list);
        // The forecast step in milliseconds is the period multiplied by the time argument.
        double timeUnit = time * periodTime.longValue();
        // The reference point sits one step before the stamp. Example: stamp 10,000,000, period
        // 60,000 and time 1 give a step of 60,000 and a reference of 9,940,000.
        Long currentCollectionTime = (currentCollectTime - (long) timeUnit); // ms
        SimpleRegression regressionCalculator = new SimpleRegression();
        int countValidValues = 0;
        for (Map.Entry<Long, Double> mapping : list)
        {
            // Samples whose time or value fails CommonMethod.isDoubleDataEffective are skipped.
            if (!CommonMethod.isDoubleDataEffective(mapping.getKey().doubleValue())
                    || !CommonMethod.isDoubleDataEffective(mapping.getValue()))
            {
                continue;
            }
            // Only positive times strictly after the reference minus lastN periods enter the fit.
            // Continuing the example with lastN 5, the cutoff is 9,940,000 - 300,000 = 9,640,000.
            if (mapping.getKey() > 0
                    && Double.compare(mapping.getKey(), currentCollectionTime - lastN * periodTime.longValue()) > 0)
            {
                regressionCalculator.addData(mapping.getKey(), mapping.getValue());
                countValidValues++;
            }
        }

        // canCalculate judges the number of fitted samples against lastN, and supportedTimeUnit
        // judges the step; if either rejects, ERROR_VALUE is returned.
        if (!canCalculate(countValidValues, lastN) || !supportedTimeUnit(timeUnit))
        {
            return predictedFutureValue;
        } else
        {
            // The step is converted to seconds for getFutureTime, and the fitted line is evaluated
            // at the returned time in milliseconds.
            predictedFutureValue = regressionCalculator.predict(getFutureTime(currentCollectionTime,
                    nextN,
                    timeUnit / MS_IN_ONE_SEC));
            return predictedFutureValue;
        }
    }

    /**
     * Maps a step in seconds to a target time in milliseconds by matching it exactly against the
     * inherited DAILY, YEARLY, MONTHLY and WEEKLY constants; any other step returns 0.
     */
    private long getFutureTime(long currentCollectionTime, double nextN, double timeUnit)
    {
        long futureTime = 0;
        // timeUnit:second
        if (0 == Double.compare(DAILY_TIME_UNIT, timeUnit))
        {
            // A daily target is offset from the reference point by nextN steps and keeps a
            // fractional nextN, so 1.5 gives one and a half steps later.
            futureTime = (long) (currentCollectionTime + timeUnit * nextN * MS_IN_ONE_SEC);
        } else if (0 == Double.compare(YEARLY_TIME_UNIT, timeUnit))
        {
            // Yearly, monthly and weekly targets ignore the reference point and count from the
            // current clock.
            futureTime = startOfYear();
            Calendar nextNtime = Calendar.getInstance();
            nextNtime.setTimeInMillis(futureTime);
            // The loop runs while i <= nextN, so a fractional nextN is rounded down: 2.5 adds two
            // years, and 0 or less adds none.
            for (int i = 1; i <= nextN; i++)
            {
                nextNtime.add(Calendar.YEAR, 1);
            }
            futureTime = nextNtime.getTimeInMillis();
        } else if (0 == Double.compare(MONTHLY_TIME_UNIT, timeUnit))
        {
            futureTime = startOfToday();
            Calendar nextNtime = Calendar.getInstance();
            nextNtime.setTimeInMillis(futureTime);
            for (int i = 1; i <= nextN; i++)
            {
                // Each monthly step is counted as a fixed 30 days.
                nextNtime.add(Calendar.DATE, 30);
            }
            futureTime = nextNtime.getTimeInMillis();
        } else if (0 == Double.compare(WEEKLY_TIME_UNIT, timeUnit))
        {
            futureTime = startOfToday();
            Calendar nextNtime = Calendar.getInstance();
            nextNtime.setTimeInMillis(futureTime);
            for (int i = 1; i <= nextN; i++)
            {
                nextNtime.add(Calendar.WEEK_OF_YEAR, 1);
            }
            futureTime = nextNtime.getTimeInMillis();
        }
        return futureTime;
    }

    /**
     * Returns midnight of January 1 of the current year in the default time zone.
     */
    private long startOfYear()
    {
        Calendar thisCalendar = Calendar.getInstance();

        // HOUR_OF_DAY is set rather than cleared because clearing it does not reset a Calendar's
        // hour; clearing MONTH leaves it at January.
        thisCalendar.set(Calendar.HOUR_OF_DAY, 0);
        thisCalendar.clear(Calendar.MINUTE);
        thisCalendar.clear(Calendar.SECOND);
        thisCalendar.clear(Calendar.MILLISECOND);
        thisCalendar.clear(Calendar.MONTH);
        thisCalendar.set(Calendar.DAY_OF_MONTH, 1);

        return thisCalendar.getTimeInMillis();
    }

    /**
     * Returns midnight at the start of the current day in the default time zone.
     */
    private long startOfToday()
    {
        Calendar thisCalendar = Calendar.getInstance();

        thisCalendar.set(Calendar.HOUR_OF_DAY, 0);
        thisCalendar.clear(Calendar.MINUTE);
        thisCalendar.clear(Calendar.SECOND);
        thisCalendar.clear(Calendar.MILLISECOND);

        return thisCalendar.getTimeInMillis();
    }

}
