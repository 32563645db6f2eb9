package com.huawei.nce.analyzer.baseoperator.common;

import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.expressions.UserDefinedAggregateFunction;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;

/**
 * Common function class of UDAF.
 */
public abstract class UdafCommonMethod extends UserDefinedAggregateFunction implements Constant {
    private static final long serialVersionUID = -1861164448246179237L;

    /** input schematype. */
    protected StructType inputSchemaType;

    /** buffer schematype. */
    protected StructType bufferSchemaType;

    @Override
    public StructType inputSchema() {
        return this.inputSchemaType;
    }

    @Override
    public StructType bufferSchema() {
        return this.bufferSchemaType;
    }

    @Override
    public DataType dataType() {
        return DataTypes.DoubleType;
    }

    @Override
    public boolean deterministic() {
        return true;
    }

    @Override
    public void initialize(MutableAggregationBuffer buffer) {
        // Every buffer field starts as null, and subclasses read null as "nothing aggregated yet".
        for (int i = 0; i < bufferSchemaType.size(); i++) {
            buffer.update(i, null);
        }
    }
    
    /**
     * Judge if data at the row index of input is valid.
     *
     * @param input
     *            the input data
     * @param line
     *            the index of the row to be judged
     * @return true if valid, false if invalid
     */
    public boolean isRowDataEffective(Row input, int line) {
        // The isNullAt test runs first in the &&, so doubleValue is never called on a null value.
        // NaN is tested separately because the validity check lets NaN through. This is also used
        // on buffer rows, including integer fields, through Number.
        Number value = (Number) input.getAs(line);

        return (!input.isNullAt(line)) && (!Double.isNaN(value.doubleValue()))
                && CommonMethod.isDoubleDataEffective(value.doubleValue());
    }

    /**
     * Judge if data at the row index of input is valid.
     *
     * @param input input data
     * @param line the index of the row to be judged
     * @return true if valid, false if invalid
     */
    public boolean isRowDataEffectiveLong(Row input, int line) {
        Number value = (Number) input.getAs(line);

        // Only the exact long error value is rejected here.
        return (!input.isNullAt(line)) && CommonMethod.isLongDataEffective(value.longValue());
    }

    /**
     * Judge if time-value pairs are valid.
     *
     * @param series_valueMap
     *            time-value pairs
     * @return true if at least one pair is valid
     */
    public boolean isRowDataEffective(Map<Long, Double> series_valueMap) {
        // True as soon as one pair has a valid key and a valid non-null value; an empty map gives
        // false.
        boolean effectiveFlag = false;
        for (Map.Entry<Long, Double> en : series_valueMap.entrySet()) {
            if (CommonMethod.isDoubleDataEffective(en.getKey().doubleValue())
                    && CommonMethod.isDoubleDataEffective(en.getValue())) {
                effectiveFlag = true;
                break;
            }
        }
        return effectiveFlag;
    }

    /**
     * Get the minimum time interval.
     *
     * @param seriesValue time-value pairs
     * @return minimum interval
     */
    public Long getPeriodTime(List<Map.Entry<Long, Double>> seriesValue) {
        // A null or empty list gives the long error value.
        if (null == seriesValue || seriesValue.isEmpty()) {
            return ERROR_VALUE_LONG;
        }
        // Keys at or below the error value are dropped before intervals are taken.
        List<Long> timeforwardList = new ArrayList<Long>(seriesValue.size());
        for (Map.Entry<Long, Double> mapEntry : seriesValue) {
            if (CommonMethod.isDoubleDataEffective(mapEntry.getKey().doubleValue())) {
                timeforwardList.add(mapEntry.getKey());
            }
        }

        // With a single entry the key itself is returned, not an interval.
        if (1 == seriesValue.size()) {
            return seriesValue.get(0).getKey();
        }

        List<Long> periodTime = new ArrayList<Long>(seriesValue.size());
        // Differences are taken in list order, so keys must be ascending. Example: 0, 300, 900
        // gives 300 and 600, and the minimum is 300.
        for (int i = 1; i < timeforwardList.size(); i++) {
            periodTime.add(timeforwardList.get(i) - timeforwardList.get(i - 1));
        }
        // Throws NoSuchElementException when fewer than two keys survive the filter.
        return Collections.min(periodTime);
    }

    /**
     * Determine whether the calculation conditions are satisfied.
     * Satisfying the non-null data is no less than the half of the required non-null data.
     *
     * @param validCount number of valid data
     * @param lastValue the least required number of valid data
     * @return true if satisfied, false if not satisfied
     */
    public boolean canCalculate(int validCount, double lastValue) {
        boolean canCalculateFlag = false;
        // With VALID_VALUE_RATE 0.5, a lastValue of 10 needs at least 5 valid values, and
        // lastValue must exceed 1.
        if (validCount >= lastValue * VALID_VALUE_RATE && lastValue > 1) {
            canCalculateFlag = true;
        }
        return canCalculateFlag;
    }

    /**
     * Valid predicted value.
     * The predicted value must be greater than zero.
     *
     * @param predictVal predicted value
     * @return true if valid, false if invalid
     */
    public boolean validOutput(double predictVal) {
        boolean isValidOutput = true;
        // Zero and negative values are invalid. NaN passes, because NaN <= 0 is false.
        if ((predictVal <= 0)) {
            isValidOutput = false;
        }
        return isValidOutput;
    }

    /**
     * Valid the incoming time unit.
     *
     * @param time_unit input time unit in milliseconds
     * @return true if is supported time unit.
     */
    public boolean supportedTimeUnit(double time_unit) {
        boolean supportedTimeUnit = false;
        // Accepts only exact day, week, 30-day month or 365-day year lengths in milliseconds, such
        // as 86400000. Minute and hour units are not accepted.
        if (0 == Double.compare(DAILY_TIME_UNIT * MS_IN_ONE_SEC, time_unit)
                || 0 == Double.compare(YEARLY_TIME_UNIT * MS_IN_ONE_SEC, time_unit)
                || 0 == Double.compare(MONTHLY_TIME_UNIT * MS_IN_ONE_SEC, time_unit)
                || 0 == Double.compare(WEEKLY_TIME_UNIT * MS_IN_ONE_SEC, time_unit)) {
            supportedTimeUnit = true;
        }
        return supportedTimeUnit;
    }

    /**
     * The return value of error case.
     *
     * @return error case value to be returned
     */
    protected Object errorReturnValue() {
        // Null is the result for every error case.
        return ERROR_RETURN_VALUE_DOUBLE;
    }
}
