/*
 * Parses a period string such as '-4h' into a signed number and a unit, then derives the period
 * length from them. The constructor does all the work, so callers must check isValid before using
 * the results.
 */
package com.huawei.nce.analyzer.baseoperator.udf.time;

import com.huawei.nce.analyzer.baseoperator.constants.Constant;

/**
 * 时间戳表达式的解析类
 */
public class PeriodTimestampParm implements Constant {
    /**
     * 时间单位
     */
    private String timeUnit = "";
    /**
     * 周期值
     */
    private String timeValue = "";
    /**
     * 周期对应的秒数
     */
    private long periodValue;
    /**
     * 是否有效
     */
    private boolean valid = true;

    /**
     * 构造函数
     * @param period 表达式
     */
    public PeriodTimestampParm(String period) {
        updateTimeParam(period);
        // A known unit with no digits, such as 'h', throws NumberFormatException from parseInt
        // here instead of marking the object invalid.
        if ("s".equalsIgnoreCase(timeUnit)) {
            periodValue = Integer.parseInt(timeValue);
        } else if ("m".equals(timeUnit)) {
            periodValue = Integer.parseInt(timeValue) * MINUTELY_TIME_UNIT;
        } else if ("h".equalsIgnoreCase(timeUnit)) {
            periodValue = Integer.parseInt(timeValue) * HOURLY_TIME_UNIT;
        } else if ("d".equalsIgnoreCase(timeUnit)) {
            periodValue = Integer.parseInt(timeValue) * DAILY_TIME_UNIT;
        } else if ("w".equalsIgnoreCase(timeUnit)) {
            periodValue = Integer.parseInt(timeValue) * WEEKLY_TIME_UNIT;
        } else if ("M".equals(timeUnit)) {
            periodValue = Integer.parseInt(timeValue) * MONTHLY_TIME_UNIT;
        } else if ("y".equalsIgnoreCase(timeUnit)) {
            periodValue = Long.parseLong(timeValue) * YEARLY_TIME_UNIT;
        } else {
            // Unknown units are never parsed. The error value and the false valid flag tell
            // callers to reject the period.
            periodValue = ERROR_VALUE_LONG;
            valid = false;
        }
    }

    private void updateTimeParam(String period) {
        for (char periodCode : period.toCharArray()) {
            // Digits and signs go to timeValue and every other character goes to timeUnit, keeping
            // their order. So '-4h' gives "-4" and "h", and '1h2' gives "12" and "h".
            if ((0 <= Character.compare(periodCode, '0') && 0 >= Character.compare(periodCode, '9'))
                    || 0 == Character.compare(periodCode, '-') || 0 == Character.compare(periodCode, '+')) {
                timeValue += periodCode;
            } else {
                timeUnit += periodCode;
            }
        }
    }

    public Integer getTimeValue() {
        // The number is parsed again on each call. A leading '+' is accepted, but a sign placed
        // after a digit throws NumberFormatException.
        return Integer.parseInt(timeValue);
    }

    public String getTimeUnit() {
        return timeUnit;
    }

    public long getPeriodValue() {
        return periodValue;
    }

    public boolean isValid() {
        return valid;
    }
}
