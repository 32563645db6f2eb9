package com.huawei.nce.analyzer.baseoperator.udaf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.util.List;

/**
 *
 * PercentileUDAF class
 * 
 */
@TQLOperator(name = "NIPERCENTILE", type = OperatorType.SPARK)
public class HwPercentile extends HwPercentileBase {
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 2920852874033059980L;

    @Override
    protected double calculatePercentile(List<Double> values, double percentileValue, double minOrMax) {
        List<Double> tempValues = sortList(values, minOrMax);
        if (null == tempValues || tempValues.isEmpty()) {
            // empty sortedList
            return ERROR_VALUE;
        }

        // Both bounds are inclusive, so 0 and 1.0 are accepted.
        if ((percentileValue > 1.0) || (percentileValue < 0.0)) {
            // percentileValue out of bound [0, 1.0]
            return ERROR_VALUE;
        }

        // Compute Percentile and return
        // IF (percentileValue * input.size > 1) { Percentile(percentileValue) = input[(percentileValue *input.size) -1]
        // } IF (percentileValue * input.size <= 1) { Percentile(percentileValue) = input[0] }
        double boundary = Math.max(1.0, percentileValue * tempValues.size())
                - 1.0;

        // Example with 10 sorted values: p=0.95 gives max(1, 9.5) - 1 = 8.5, truncated to index 8.
        // p=0.05 gives index 0, and p=1.0 gives index 9, the last.
        return tempValues.get((int) boundary);
    }
}
