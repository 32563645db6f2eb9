/*
 * Spark function NITOISODate that formats epoch milliseconds as an ISO 8601 date-time string with
 * milliseconds and a zone offset, using Joda's ISODateTimeFormat.dateTime.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.spark.sql.api.java.UDF1;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * it use to transform a unix time id to an ISO 8601 date time string
 */
@TQLOperator(name = "NITOISODate", type = OperatorType.SPARK)
public class ISODateMethod implements UDF1<Long, String> {
    /**
     * 序列化UID
     */
    private static final long serialVersionUID = 2981407776847337695L;

    /**
     * 时间字符串构建器初始长度
     */
    private static final int TIMESTAMP_LENGTH = 24;

    @Override
    public String call(Long unixTimeId) {
        DateTimeFormatter dateTimeFormatter = ISODateTimeFormat.dateTime();
        // ISOChronology.getInstance() uses the default time zone, so the printed offset follows
        // the JVM's zone.
        dateTimeFormatter = dateTimeFormatter.withChronology(ISOChronology.getInstance());
        // 24 is only the initial capacity; the buffer grows if the text is longer.
        StringBuffer stringBuffer = new StringBuffer(TIMESTAMP_LENGTH);
        // The Long is unboxed here, so a null input throws NullPointerException rather than
        // returning a string.
        dateTimeFormatter.printTo(stringBuffer, unixTimeId.longValue());
        return stringBuffer.toString();
    }
}
