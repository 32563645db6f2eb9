/*
 * Spark SQL function NIPERIODTIMESTAMP: returns the start of the period that holds the current
 * system time after it is moved by offset periods, in the default time zone.
 */
package com.huawei.nce.analyzer.baseoperator.udf.time;

import com.huawei.cloudsop.odaehelper.plugin.stage.annotation.Property;
import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import org.apache.spark.sql.api.java.UDF2;

/**
 * 简述获取最近的timestamp的表达式
 * NIPERIODTIMESTAMP('1y', 0)
 */
@TQLOperator(name = "NIPERIODTIMESTAMP", type = OperatorType.SPARK)
public class PeriodTimeStamp implements Constant, UDF2<String, Integer, Long> {
    /**
     * serial
     */
    private static final long serialVersionUID = 1736416950007905923L;
    /**
     * 每周的第一天
     */
    @Property(name = "firstDayOfWeek")
    private String firstDayofWeek;

    @Override
    public Long call(String period, Integer offset) {
        // With '1y' and 0 the result is the local start of the current year. An unknown weekday
        // name in firstDayOfWeek falls back to Sunday for weekly periods.
        PeriodTimeStampBase periodTimeStampBase = new PeriodTimeStampBase();
        return periodTimeStampBase.call(period, offset, firstDayofWeek);
    }
}
