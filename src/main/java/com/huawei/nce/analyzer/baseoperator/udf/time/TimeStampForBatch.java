/*
 * Spark SQL function NITIMESTAMPFORBATCH: works like NIPERIODTIMESTAMP but takes a Double offset,
 * so the current time can move by a fraction of a period before being cut back to the period
 * start.
 */
package com.huawei.nce.analyzer.baseoperator.udf.time;

import com.huawei.cloudsop.odaehelper.plugin.stage.annotation.Property;
import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import org.apache.spark.sql.api.java.UDF2;

/**
 * batch最近的timestamp的表达式
 * 如上一个自然月
 * NITIMESTAMPFORBATCH('1M', -1)
 */
@TQLOperator(name = "NITIMESTAMPFORBATCH", type = OperatorType.SPARK)
public class TimeStampForBatch implements Constant, UDF2<String, Double, Long> {
    /**
     * serial
     */
    private static final long serialVersionUID = -5842644751863640083L;
    /**
     * 每周的第一天
     */
    @Property(name = "firstDayOfWeek")
    private String firstDayofWeek;

    @Override
    public Long call(String period, Double offset) {
        PeriodTimeStampBase periodTimeStampBase = new PeriodTimeStampBase();
        // With '1d' and -0.5, half a day's worth of milliseconds is subtracted before the result
        // is cut back to the start of that local day.
        return periodTimeStampBase.call(period, offset, firstDayofWeek);
    }
}
