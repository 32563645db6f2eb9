/*
 * Provides static max, min, sum and average helpers over varargs Double values. Each helper skips
 * any value that CommonMethod.isDoubleDataEffective rejects and returns ERROR_RETURN_VALUE_DOUBLE
 * when no effective value remains. Max and min start from the error value and take the first
 * effective input in its place. Sum and average hand the work to a new MathSumMethod, and average
 * also reads that object's count of accepted inputs.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.nce.analyzer.baseoperator.common.CommonMethod;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

public abstract class MathBaseMethod implements Constant {
    /**
     * max基本算子
     *
     * @param args 参数
     * @return 最大值
     */
    public static Double maxBaseMethod(Double... args) {
        // For (3, invalid, 7), maxValue first takes 3 as the first effective value, and then 7
        // wins the comparison, so the result is 7.
        Double maxValue = ERROR_RETURN_VALUE_DOUBLE;
        for (Double value : args) {
            // 只有有效值才参与运算
            if (CommonMethod.isDoubleDataEffective(value)) {
                // max初始化时，存的无效值；填充第一个有效数
                if (!CommonMethod.isDoubleDataEffective(maxValue)) {
                    maxValue = value;
                    continue;
                }
                if (Double.compare(value, maxValue) > 0) {
                    maxValue = value;
                }
            }
        }
        // 没有有效值时，返回初始的无效值
        return maxValue;
    }

    /**
     * min基本算子
     *
     * @param args 参数
     * @return 最小值
     */
    public static Double minBaseMethod(Double... args) {
        Double minValue = ERROR_RETURN_VALUE_DOUBLE;
        for (Double value : args) {
            if (CommonMethod.isDoubleDataEffective(value)) {
                if (!CommonMethod.isDoubleDataEffective(minValue)) {
                    minValue = value;
                    continue;
                }
                if (Double.compare(value, minValue) < 0) {
                    minValue = value;
                }
            }
        }
        return minValue;
    }

    /**
     * sum基本算子
     *
     * @param args 参数
     * @return 总和
     */
    public static Double sumBaseMethod(Double... args) {
        // A new MathSumMethod for each call keeps its count private to that call.
        MathSumMethod mathSumMethod = new MathSumMethod();
        return mathSumMethod.sumMethod(args);
    }

    /**
     * avg基本算子
     *
     * @param args 参数
     * @return 平均值
     */
    public static Double avgBaseMethod(Double... args) {
        // 求和时同时统计有效值的个数
        MathSumMethod mathSumMethod = new MathSumMethod();
        Double sumValue = mathSumMethod.sumMethod(args);
        // When no input counted, sumMethod returns the error value, so this check also stops the
        // division by a zero count.
        if (CommonMethod.isDoubleDataEffective(sumValue)) {
            int count = mathSumMethod.getCount();
            // count includes only effective values, e.g. (2, invalid, 4) gives 6 / 2 = 3.
            return sumValue / count;
        }
        return ERROR_RETURN_VALUE_DOUBLE;
    }
}
