/*
 * Spark SQL function NIPERIODTIMEFILTER: moves the current system time by offset periods and cuts
 * the result back to the start of the period in the default time zone, exactly as
 * NIPERIODTIMESTAMP does.
 */
package com.huawei.nce.analyzer.baseoperator.udf.time;

import com.huawei.cloudsop.odaehelper.plugin.stage.annotation.Property;
import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.spark.sql.api.java.UDF2;

/**
 * 简述时间偏移量计算　如获取本小时的开始的timestamp的表达式
 * NIPERIODTIMEFILTER('1h', 0)
 */
@TQLOperator(name = "NIPERIODTIMEFILTER", type = OperatorType.SPARK)
public class PeriodTimeFilter implements UDF2<String, Integer, Long> {
    /**
     * serial
     */
    private static final long serialVersionUID = -1514390725667475510L;
    /**
     * 每周的第一天
     */
    @Property(name = "firstDayOfWeek")
    private String firstDayofWeek;

    @Override
    public Long call(String period, Integer offset) {
        // Worked example: with '15m' and offset -1, a time of 10:37 moves back to 10:22, and
        // rounding the minute down to a multiple of 15 gives 10:15.
        PeriodTimeStampBase periodTimeStampBase = new PeriodTimeStampBase();
        return periodTimeStampBase.call(period, offset, firstDayofWeek);
    }
}
