/*
 * Spark function ISDATEHOUR that is true when the timestamp's hour of day in the default time zone
 * lies between 11 and 22 inclusive.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.spark.sql.api.java.UDF1;

@TQLOperator(name = "ISDATEHOUR", type = OperatorType.SPARK)
public class IsDateHour implements UDF1<Long, Boolean> {

    /**
     * 序列化UID
     */
    private static final long serialVersionUID = -4655659612875847223L;

    @Override
    public Boolean call(Long timeStamp) throws ParseException {
        String pattern = "yyyy-MM-dd HH:mm:ss";

        FastDateFormat fastDateFormat = FastDateFormat.getInstance(pattern, Locale.ENGLISH);

        // The time is formatted to seconds and parsed back into a Calendar so that HOUR_OF_DAY can
        // be read.
        String dateTime = fastDateFormat.format(new Date(timeStamp));

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());

        Date date = simpleDateFormat.parse(dateTime);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int hour = cal.get(Calendar.HOUR_OF_DAY);

        // Both bounds are strict: 10:59 gives false, 11:00 and 22:59 give true, and 23:00 gives
        // false.
        return hour > 10 && hour < 23;


    }
}
