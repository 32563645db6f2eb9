package com.huawei.nce.analyzer.baseoperator.common;

import com.huawei.nce.analyzer.baseoperator.constants.Constant;

/**
 * Operator common method
 */
public final class CommonMethod implements Constant {
    /**
     * Constructor.
     */
    private CommonMethod() {

    }

    /**
     * Judge if a double value is valid.
     *
     * @param value
     *            value to be judged
     * @return true if valid, false if invalid
     */
    public static boolean isDoubleDataEffective(Double value) {
        // Valid means non-null and strictly above ERROR_VALUE, so the error value itself, anything
        // below it and negative infinity are rejected. Double.compare ranks NaN above every
        // number, so NaN passes this check.
        return null != value && Double.compare(value, ERROR_VALUE) > 0;
    }

    /**
     * Judge if a long value is valid.
     *
     * @param value
     *            value to be judged
     * @return true if valid, false if invalid
     */
    public static boolean isLongDataEffective(Long value) {
        // Only the exact error value is rejected; every other long, negative ones included, counts
        // as valid.
        return null != value && !value.equals(ERROR_VALUE_LONG);
    }
}
