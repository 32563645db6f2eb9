package com.huawei.nce.analyzer.baseoperator.udf.time;

import com.huawei.bsp.log.Logger;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.nce.analyzer.baseoperator.common.CommonMethod;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 计算时间戳基类
 *
 */
public class PeriodTimeStampBase implements Constant {
    /**
     * LOGGER
     */
    private static final Logger LOGGER = OssLogFactory.getLogger(PeriodTimeStampBase.class);

    /**
     * call method
     * @param period String
     * @param offset Number
     * @param firstDayofWeek 每周的第一天
     * @return Long
     */
    public Long call(String period, Number offset, String firstDayofWeek) {
        //解析表达式
        PeriodTimestampParm parm = new PeriodTimestampParm(period);
        // The three failures throw IllegalStateException. A period with an unknown unit is
        // rejected here before any arithmetic.
        checkPeriodTimeValid(period, offset, parm);
        // Seconds become milliseconds here. '1M' counts as 30 days, 2592000000 ms.
        long periodTime = (long) (parm.getPeriodValue() * MS_IN_ONE_SEC);
        if (!CommonMethod.isLongDataEffective(periodTime)) {
            return ERROR_RETURN_VALUE_LONG;
        }
        //这里采用本地的时间获取时间戳
        long  time = System.currentTimeMillis() + (long) (offset.doubleValue() * periodTime);
        // Here the shifted instant is truncated in the JVM default time zone, unlike
        // getNaturalTimeStamp, which uses UTC. For example, '1h' with offset -1 at 10:25 becomes
        // 09:25 and then 09:00.
        return getLatestTimeStamp(parm.getTimeUnit(), parm.getTimeValue(), time, firstDayofWeek);
    }

    /**
     * call method
     * @param timeValue 时间戳
     * @param period String
     * @param offset Integer
     * @param firstDayofWeek 每周的第一天
     * @return Long
     */
    public Long call(long timeValue, String period, Integer offset, String firstDayofWeek) {
        // This overload is anchored at timeValue rather than the current time. The digits of the
        // period are not used, only its unit.
        PeriodTimestampParm parm = new PeriodTimestampParm(period);
        checkPeriodTimeValid(period, offset, parm);
        // Here offset counts whole natural units, such as months for 'M', not multiples of the
        // period value.
        return getNaturalTimeStamp(parm.getTimeUnit(), timeValue, offset, firstDayofWeek);
    }

    private void checkPeriodTimeValid(String period, Number offset, PeriodTimestampParm parm)
            throws IllegalStateException {
        if (null == period) {
            throw new IllegalStateException("null period");
        }
        if (null == offset) {
            throw new IllegalStateException("null offset");
        }
        if (!parm.isValid()) {
            throw new IllegalStateException("invalid period " + period);
        }
    }

    /**
     * 获取自然时间的时间戳
     * @param timeUnit 时间单位
     * @param timeValue 数值
     * @param offset 偏移量
     * @param firstDayofWeek 每周的第一天
     * @return 自然时间的时间戳
     */
    public long getNaturalTimeStamp(String timeUnit, long timeValue, int offset, String firstDayofWeek) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(WeekDay.change(firstDayofWeek));
        // The zone is set before the instant, so the calendar fields are computed in UTC.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(timeValue);
        // An unknown unit maps to -1, which getTimeStamp turns into the error value.
        int calendarUnit = UNIT.change(timeUnit);
        return UNIT.getTimeStamp(calendar, calendarUnit, offset, firstDayofWeek);
    }

    private Long getLatestTimeStamp(String timeUnit, Integer periodTimeValue, long time, String firstDayofWeek) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(WeekDay.change(firstDayofWeek));
        calendar.setTimeInMillis(time);
        int calendarUnit = UNIT.change(timeUnit);
        // clearField runs before the negative check. With -1 it clears every field, but the error
        // value is returned anyway.
        UNIT.clearField(calendar, calendarUnit);
        // Calendar codes above 10 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND. They are
        // floored to a multiple of the period value, so '15m' at minute 37 gives minute 30. A
        // value of zero divides by zero.
        if (calendarUnit < 0) {
            return ERROR_RETURN_VALUE_LONG;
        } else if (calendarUnit > 10) {
            int timeClear = (calendar.get(calendarUnit) / periodTimeValue) * periodTimeValue;
            calendar.set(calendarUnit, timeClear);
        } else if (calendarUnit == Calendar.WEEK_OF_YEAR) {
            LOGGER.error("FIRST_DAY_OF_WEEK : {}.", firstDayofWeek);
            calendar.set(Calendar.DAY_OF_WEEK, WeekDay.change(firstDayofWeek));
        }
        return calendar.getTimeInMillis();
    }

    /**
     * 时间单位
     */
    private enum UNIT {
        /**
         * 毫秒 Calendar.MILLISECOND
         */
        MILLISECOND("ms", Calendar.MILLISECOND),
        /**
         * 秒　Calendar.SECOND
         */
        SECOND("s", Calendar.SECOND),
        /**
         * 分钟　Calendar.MINUTE
         */
        MINUTE("m", Calendar.MINUTE),
        /**
         * 小时　Calendar.HOUR_OF_DAY
         */
        HOUR("h", Calendar.HOUR_OF_DAY),
        /**
         * 天　Calendar.DATE
         */
        DAY("d", Calendar.DATE),
        /**
         * 周　Calendar.WEEK_OF_YEAR
         */
        WEEK("w", Calendar.WEEK_OF_YEAR),
        /**
         * 月　Calendar.MONTH
         */
        MONTH("M", Calendar.MONTH),
        /**
         * 年　Calendar.YEAR
         */
        YEAR("y", Calendar.YEAR);
        /**
         * 输入值
         */
        private String timeUnit;
        /**
         * 对应的calendar类型
         */
        private Integer calendarUnit;

        /**
         * 转换
         * @param timeUnit 输入时间单位
         * @return 转换后的时间单位
         */
        public static Integer change(String timeUnit) {
            // The match is case-sensitive so that 'm' (minute) and 'M' (month) stay apart.
            // Upper-case 'S', 'H', 'D', 'W' or 'Y', which the parser accepts, map to -1 here.
            for (UNIT unit : UNIT.values()) {
                if (unit.getTimeUnit().equals(timeUnit)) {
                    return unit.getCalendarUnit();
                }
            }
            return -1;
        }

        /**
         * 获取自然时间的时间戳
         * @param calendar 时间对象
         * @param calendarUnit 时间单位
         * @param offset 偏移量
         * @param firstDayofWeek 每周的第一天
         * @return 自然时间的时间戳
         */
        public static Long getTimeStamp(Calendar calendar, int calendarUnit, int offset, String firstDayofWeek) {
            // Fields are cleared first and then offset units are added to the unit field. The add
            // carries into the larger fields, so day 1 with offset -1 becomes the last day of the
            // previous month and a week keeps its own year at the turn of the year.
            clearField(calendar, calendarUnit);
            if (calendarUnit < 0) {
                return Constant.ERROR_RETURN_VALUE_LONG;
            } else if (calendarUnit == Calendar.WEEK_OF_YEAR) {
                calendar.set(Calendar.DAY_OF_WEEK, WeekDay.change(firstDayofWeek));
            }
            calendar.add(calendarUnit, offset);
            return calendar.getTimeInMillis();
        }

        /**
         * 将比给定时间单位更小的字段清零（天置为1，周不处理）
         * @param calendar 时间对象
         * @param calendarUnit 时间单位
         */
        public static void clearField(Calendar calendar, Integer calendarUnit) {
            for (UNIT unit : UNIT.values()) {
                // Calendar codes grow from YEAR (1) to MILLISECOND (14), so a higher code is a
                // finer field. For MONTH, DATE is set to 1 and the time of day to 0. WEEK_OF_YEAR
                // is never written.
                if (calendarUnit < unit.getCalendarUnit()) {
                    int clearValue = 0;
                    if (Calendar.DATE == unit.getCalendarUnit()) {
                        clearValue = 1;
                    }
                    if (Calendar.WEEK_OF_YEAR != unit.getCalendarUnit()) {
                        calendar.set(unit.getCalendarUnit(), clearValue);
                    }
                }
            }
        }

        /**
         * 构造函数
         * @param timeUnit 输入时间单位
         * @param calendarUnit calendarUnit
         */
        UNIT(String timeUnit, Integer calendarUnit) {
            this.timeUnit = timeUnit;
            this.calendarUnit = calendarUnit;
        }

        /**
         * 获取输入的时间单位
         *
         * @return 输入的时间单位
         */
        public String getTimeUnit() {
            return timeUnit;
        }

        /**
         * 获取对应的calendar类型
         *
         * @return 对应的calendar类型
         */
        public Integer getCalendarUnit() {
            return calendarUnit;
        }
    }

    /**
     * 星期
     */
    private enum WeekDay {
        /**
         * 星期天
         */
        SUNDAY("SUNDAY", Calendar.SUNDAY),
        /**
         * 星期一
         */
        MONDAY("MONDAY", Calendar.MONDAY),
        /**
         * 星期二
         */
        TUESDAY("TUESDAY", Calendar.TUESDAY),
        /**
         * 星期三
         */
        WEDNESDAY("WEDNESDAY", Calendar.WEDNESDAY),
        /**
         * 星期四
         */
        THURSDAY("THURSDAY", Calendar.THURSDAY),
        /**
         * 星期五
         */
        FRIDAY("FRIDAY", Calendar.FRIDAY),
        /**
         * 星期六
         */
        SATURDAY("SATURDAY", Calendar.SATURDAY);
        /**
         * 输入值
         */
        private String dayValue;
        /**
         * 对应的calendar类型
         */
        private int dayIndex;

        /**
         * 转换
         * @param dayValue 输入的星期名称
         * @return 对应的calendar星期值，未匹配时为星期天
         */
        public static Integer change(String dayValue) {
            // The match ignores case. A null or unknown name falls back to Sunday.
            for (WeekDay weekDay : WeekDay.values()) {
                if (weekDay.getDayValue().equalsIgnoreCase(dayValue)) {
                    return weekDay.getDayIndex();
                }
            }
            return Calendar.SUNDAY;
        }

        /**
         * 构造函数
         * @param dayValue dayValue
         * @param dayIndex dayIndex
         */
        private WeekDay(String dayValue, int dayIndex) {
            this.dayValue = dayValue;
            this.dayIndex = dayIndex;
        }

        /**
         * 获取星期名称
         * @return 星期名称
         */
        public String getDayValue() {
            return this.dayValue;
        }

        /**
         * 获取对应的calendar星期值
         * @return 对应的calendar星期值
         */
        public int getDayIndex() {
            return this.dayIndex;
        }
    }
}
