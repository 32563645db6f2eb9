package com.huawei.nce.analyzer.baseoperator.constants;

/**
 * Define constants of udafcommon class.
 */
public interface Constant {
    /** A double value representing an error value. */
    double ERROR_VALUE = -1.879048191E09;
    /** A long-type error value. */
    Long ERROR_VALUE_LONG = -1879048191L;
    /** A double value representing an invalid error value. */
    Double ERROR_RETURN_VALUE_DOUBLE = null;
    /** A long-type invalid error value. */
    Long ERROR_RETURN_VALUE_LONG = null;
    /** ms in a second. */
    int MS_IN_ONE_SEC = 1000;
    /** The minimum value of N for UDAF. */
    int MIN_LAST_N = 1;
    /** Seconds in a minute. */
    long MINUTELY_TIME_UNIT = 60;
    /** Seconds in an hour. */
    long HOURLY_TIME_UNIT = 3600;
    /** Seconds in a day. */
    long DAILY_TIME_UNIT = 86400;
    /** Seconds in a year. */
    long YEARLY_TIME_UNIT = 31536000;
    /** Seconds in a month. */
    long MONTHLY_TIME_UNIT = 2592000;
    /** Seconds in a week. */
    long WEEKLY_TIME_UNIT = 604800;
    /** The maximum number of elements in the list. */
    int MAX_LIST_NUM_ONE = 1;
    /** The maximum number of elements in the list. */
    int MAX_LIST_NUM_TWO = 2;
    /** The maximum number of elements in the list. */
    int MAX_LIST_NUM_THREE = 3;
    /** The maximum number of elements in the list. */
    int MAX_LIST_NUM_FOUR = 4;
    /** The maximum number of elements in the list. */
    int MAX_LIST_NUM_FIVE = 5;
    /** In the time series, the effective data ratio needs to be reached when the predicted value is calculated. */
    double VALID_VALUE_RATE = 0.5;
}
