/*
 * Spark SQL function NINATURALPERIODTIMESTAMP: cuts a given timestamp back to the start of its
 * period unit in UTC, then moves it by offset whole units, with weeks starting on the configured
 * firstDayOfWeek.
 */
package com.huawei.nce.analyzer.baseoperator.udf.time;

import com.huawei.cloudsop.odaehelper.plugin.stage.annotation.Property;
import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import org.apache.spark.sql.api.java.UDF3;

/**
 * 简述时间偏移量计算　如获取本小时的开始的timestamp的表达式
 * NINATURALPERIODTIMESTAMP(timestamp, '1h', 0)
 */
@TQLOperator(name = "NINATURALPERIODTIMESTAMP", type = OperatorType.SPARK)
public class NaturalPeriodTimeStamp implements Constant, UDF3<Long, String, Integer, Long> {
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
    public Long call(Long timeValue, String period, Integer offset) {
        // Unboxing timeValue into the base's long parameter throws NullPointerException for a null
        // timestamp. Only the unit of period is used, so '1h' and '5h' give the same result.
        PeriodTimeStampBase periodTimeStampBase = new PeriodTimeStampBase();
        return periodTimeStampBase.call(timeValue, period, offset, firstDayofWeek);
    }
}
