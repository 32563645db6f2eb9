/*
 * Spark SQL function NITIME_SHIFT: parses "yyyy-MM-dd HH:mm:ss" text in the default time zone,
 * moves it by the signed amount in offsetPeriod through Calendar and formats it back with the same
 * pattern. Units are matched case-sensitively here, so a period the parser accepts, such as '1H',
 * still fails with "unknow time unit".
 */
package com.huawei.nce.analyzer.baseoperator.udf.time;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.spark.sql.api.java.UDF2;

/**
 * 时间偏移量　已某个时间为基础　偏移量为两个时间点的间隔值
 * NITIME_SHIFT(timestamp, '-4h')
 */
@TQLOperator(name = "NITIME_SHIFT", type = OperatorType.SPARK)
public class TimeShift implements Constant, UDF2<String, String, String> {
    /**
     * serial
     */
    private static final long serialVersionUID = 8330168033426054454L;
    /**
     * 允许的最小时间戳
     */
    private static final long FIRST_YEAR_AD = -62170185600000L;

    @Override
    public String call(String dateValue, String offsetPeriod) throws ParseException {
        if (null == dateValue) {
            throw new IllegalStateException("null timeStamp");
        }
        if (null == offsetPeriod) {
            throw new IllegalStateException("null offsetPeriod");
        }

        // The period is checked before any date parsing. A period with a unit but no digits throws
        // NumberFormatException from the parser rather than reaching the validity check.
        PeriodTimestampParm parm = new PeriodTimestampParm(offsetPeriod);
        if (!parm.isValid()) {
            throw new IllegalStateException("invalid offsetPeriod " + offsetPeriod);
        }

        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // Text that does not match the pattern throws ParseException to the caller.
        // SimpleDateFormat is lenient by default, so out-of-range fields such as hour 25 roll over
        // instead of failing.
        Date date = sdf.parse(dateValue);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getTime());
        Long timeStamp = getOffsetTimeStamp(calendar, parm.getTimeUnit(), parm.getTimeValue());
        // Any shift that lands below FIRST_YEAR_AD is reported as an invalid offsetPeriod.
        if (timeStamp < FIRST_YEAR_AD) {
            throw new IllegalStateException("invalid offsetPeriod " + offsetPeriod);
        }

        // Reusing sdf keeps the output in the input's pattern and zone, so shifting 03:00:00 by
        // '-4h' gives 23:00:00 on the previous day.
        date.setTime(timeStamp);
        return sdf.format(date);
    }

    private long getOffsetTimeStamp(Calendar calendar, String timeUnit, Integer offset) {
        switch(timeUnit) {
            //秒
            case "s":
                calendar.add(Calendar.SECOND, offset);
                break;
            //分钟　Calendar.MINUTE
            case "m":
                calendar.add(Calendar.MINUTE, offset);
                break;
            //小时　Calendar.HOUR
            case "h":
                calendar.add(Calendar.HOUR, offset);
                break;
            //天
            case "d":
                calendar.add(Calendar.DAY_OF_YEAR, offset);
                break;
            //周
            case "w":
                calendar.add(Calendar.WEEK_OF_YEAR, offset);
                break;
            //月
            case "M":
                calendar.add(Calendar.MONTH, offset);
                break;
            //年
            case "y":
                calendar.add(Calendar.YEAR, offset);
                break;
            default:
                throw new IllegalStateException("unknow time unit " + timeUnit);
        }
        return calendar.getTimeInMillis();
    }
}
