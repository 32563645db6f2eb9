/*
 * Adds up the effective values among its inputs and records how many it added. The count is
 * instance state that each sumMethod call resets, so getCount must be read after the sumMethod
 * call it belongs to.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.nce.analyzer.baseoperator.common.CommonMethod;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

/**
 * 算术求和算法
 */
class MathSumMethod implements Constant {
    private int count;

    public Double sumMethod(Double... args) {
        count = 0;
        if (null == args || args.length == 0) {
            return ERROR_RETURN_VALUE_DOUBLE;
        }
        double sumValue = 0D;
        for (Double value : args) {
            if (CommonMethod.isDoubleDataEffective(value)) {
                sumValue += value;
                count++;
            }
        }
        // Inputs that are all ineffective give the error value, not 0.
        if (count == 0) {
            return ERROR_RETURN_VALUE_DOUBLE;
        }
        return sumValue;
    }

    public int getCount() {
        return count;
    }
}
