/*
 * Spark SQL function NIPERIODTIMESTAMPDST: moves a timestamp by offset units through
 * java.util.Calendar in the JVM's default time zone. Only the letters of period choose the unit
 * and its number is ignored, so '5m' with offset 2 adds two minutes.
 */
package com.huawei.nce.analyzer.baseoperator.udf.time;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import java.util.Calendar;

import org.apache.spark.sql.api.java.UDF3;

/**
 * 简述时间偏移量计算
 * NIPERIODTIMESTAMPDST(timestamp, '1s', 1)
 */
@TQLOperator(name = "NIPERIODTIMESTAMPDST", type = OperatorType.SPARK)
public class PeriodTimeStampDST implements Constant, UDF3<Long, String, Integer, Long> {
    /**
     * serial
     */
    private static final long serialVersionUID = 1736416950007905923L;

    @Override
    public Long call(Long currentTime, String period, Integer offset) {
        validateParam(currentTime, period, offset);
        StringBuffer timeUnitBuffer = new StringBuffer();
        // Every character that is not a digit, '-' or '+' is kept. So '-1h' leaves "h", while
        // '1hr' leaves "hr", which matches no branch.
        for (char periodCode : period.toCharArray()) {
            if ((0 > Character.compare(periodCode, '0') || 0 < Character.compare(periodCode, '9'))
                    && 0 != Character.compare(periodCode, '-') && 0 != Character.compare(periodCode, '+')) {
                timeUnitBuffer.append(periodCode);
            }
        }
        String timeUnit = timeUnitBuffer.toString();
        Calendar cd = Calendar.getInstance();
        cd.setTimeInMillis(currentTime);
        // "s", "h", "d", "w" and "y" match in either case, while "m" and "M" are case-sensitive so
        // that minutes and months stay apart.
        if ("s".equalsIgnoreCase(timeUnit)) {
            cd.add(Calendar.SECOND, offset);
        } else if ("m".equals(timeUnit)) {
            cd.add(Calendar.MINUTE, offset);
        } else if ("h".equalsIgnoreCase(timeUnit)) {
            cd.add(Calendar.HOUR, offset);
        } else if ("d".equalsIgnoreCase(timeUnit)) {
            // Hours and smaller units move by a fixed number of milliseconds. Days and larger
            // units keep the local wall-clock time across a daylight-saving change.
            cd.add(Calendar.DAY_OF_MONTH, offset);
        } else if ("w".equalsIgnoreCase(timeUnit)) {
            cd.add(Calendar.WEEK_OF_MONTH, offset);
        } else if ("M".equals(timeUnit)) {
            cd.add(Calendar.MONTH, offset);
        } else if ("y".equalsIgnoreCase(timeUnit)) {
            cd.add(Calendar.YEAR, offset);
        } else {
            // An unknown unit adds zero years, so the input time comes back unchanged rather than
            // raising an error.
            cd.add(Calendar.YEAR, 0);
        }
        return cd.getTimeInMillis();
    }

    private void validateParam(Long currentTime, String period, Integer offset) throws IllegalStateException {
        if (null == currentTime) {
            throw new IllegalStateException("null currentTime");
        }
        if (null == period) {
            throw new IllegalStateException("null period");
        }
        if (null == offset) {
            throw new IllegalStateException("null offset");
        }
    }
}
