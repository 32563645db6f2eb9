/*
 * Computes a percentile-style statistic as the mean of the values from the start of the list
 * returned by sortList up to the percentile position.
 */
package com.huawei.nce.analyzer.baseoperator.udaf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.util.List;

/**
 *
 * PercentileUDAF class
 * 
 */
@TQLOperator(name = "NIPERCENTILEAVERAGE", type = OperatorType.SPARK)
public class HwPercentileAverage extends HwPercentileBase {
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -5714389801561691854L;

    @Override
    protected double calculatePercentile(List<Double> values, double percentileValue, double minOrMax) {
        List<Double> tempValues = sortList(values, minOrMax);
        if (null == tempValues || tempValues.isEmpty()) {
            // empty sortedList
            return ERROR_VALUE;
        }

        if ((percentileValue > 1.0) || (percentileValue < 0.0)) {
            // percentileValue out of bound [0, 1.0]
            return ERROR_VALUE;
        }

        // Clamps p*n to at least 1 before subtracting 1, and the range check keeps it at most n-1;
        // with n=10, p=0.35 gives 2.5 and index 2, p=0.05 gives index 0, p=1.0 gives index 9.
        double boundary = Math.max(1.0, percentileValue * tempValues.size())
                - 1.0;

        int index = (int) boundary;
        if (0 == index) {
            return tempValues.get(index);
        }

        double sumValue = 0.0;
        // Averages elements 0..index inclusive; e.g. index 2 divides the sum of the first three
        // values by 3.
        for (int i = 0; i <= index; i++) {
            sumValue += tempValues.get(i);
        }
        return sumValue / (index + 1);
    }
}
