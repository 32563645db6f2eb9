/*
 * Spark function that is true when timeId1's weekend status matches eqFlag and both timestamps
 * share the same hour and minute. Day and clock are read in the JVM's default time zone by
 * formatting with SimpleDateFormat.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.spark.sql.api.java.UDF3;

/**
 * @类名 DynamicThresholdTime <br>
 * @功能描述 将timeid转回格式，并判断是否是在周末（或非周末），同时判断是否在同一时间段（或分钟）
 */
@TQLOperator(name = "NIDynamicThresholdTime", type = OperatorType.SPARK)
public class DynamicThresholdTime implements Constant, UDF3<Long, Long, String, Boolean> {
    private static final long serialVersionUID = 26965811038482831L;

    private static final int ONE_HOUR = 1000 * 60 * 60;

    private static final int ONE_MIN = 1000 * 60;

    private static final int SATURDAY = 6;

    private static final int SUNDAY = 7;

    private static final int MONDAY = 1;

    public Boolean call(Long timeId1, Long timeId2, String eqFlag) {
        // eqFlag "true" requires a weekend; any other value, including null, requires a weekday.
        return isWeekend(timeId1) == ("true".equals(eqFlag)) && isSameClock(timeId1, timeId2);
    }

    public static Boolean isWeekend(long timestamp) {
        final int week = getWeekByTimeStamp(timestamp);
        if (week == SATURDAY || week == SUNDAY) {
            return true;
        }
        return false;
    }

    public static Boolean isSameClock(long timeId1, long timeId2) {
        return getHourAndMinute(timeId1) == getHourAndMinute(timeId2);
    }

    public static int getHourAndMinute(long timestamp) {
        String date = timeStampToDate(timestamp);
        // In "yyyy-MM-dd HH:mm:ss", characters 11 to 13 are the hour and 14 to 16 the minute, so
        // seconds are ignored; 13:05 gives 13 * 3600000 + 5 * 60000 = 47100000 ms.
        String hour = date.substring(11, 13);
        String minute = date.substring(14, 16);
        return Integer.parseInt(hour) * ONE_HOUR + Integer.parseInt(minute) * ONE_MIN;
    }

    /*
    *获取该timeStamp是周几
    */
    private static int getWeekByTimeStamp(long timeStamp) {
        int dayOfWeek = MONDAY;
        try {
            Date date = new Date(timeStamp);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String dateStr = simpleDateFormat.format(date);

            Calendar c = Calendar.getInstance();
            // The format-and-parse round trip drops milliseconds; if parsing fails, MONDAY is
            // returned.
            c.setTime(simpleDateFormat.parse(dateStr));
            // Calendar counts Sunday as 1 through Saturday as 7; subtracting 1 gives Monday 1 to
            // Saturday 6, and Sunday's 0 is replaced by 7.
            dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1 > 0 ? c.get(Calendar.DAY_OF_WEEK) - 1 : SUNDAY;
        } catch (ParseException e) {
            return dayOfWeek;
        }
        return dayOfWeek;
    }

    /*
    *将时间戳timeStamp转换成date
    */
    private static String timeStampToDate(long timeStamp) {
        Date date = new Date(timeStamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return simpleDateFormat.format(date);
    }
}
