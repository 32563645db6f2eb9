package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.nce.analyzer.baseoperator.common.CommonMethod;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

/**
 * Effective Function base. It is used to get the first effective value among
 * values that may be invalid. If none is effective, the error value is
 * returned.
 */
public abstract class EffectiveBase implements Constant {
    /**
     * With no arguments, or no effective one, ERROR_RETURN_VALUE_DOUBLE is returned. The scan
     * stops at the first effective value.
     */
    public static Double effectiveBase(Double... args) {
        Double validValue = ERROR_RETURN_VALUE_DOUBLE;
        for (Double inputValue : args) {
            if (CommonMethod.isDoubleDataEffective(inputValue)) {
                validValue = inputValue;
                break;
            }
        }
        return validValue;
    }
}
