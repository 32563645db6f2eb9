/*
 * Spark SQL function NIOTNTHRESHOLD maps a value to an alarm level from 0 to 3. It uses
 * underscore-separated thresholds and a comparison keyword. call tries the thresholds in order and
 * stops at the first one that isRaise reports as crossed, returning 3 for the first threshold, 2
 * for the second and 1 for the third. If no threshold is crossed, the result is 0.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.api.java.UDF3;

@TQLOperator(name = "NIOTNTHRESHOLD", type = OperatorType.SPARK)
public class OtnThreshold implements Constant, UDF3<Double, String, String, Integer> {
    private static final long serialVersionUID = -5245416483506113821L;

    private static final String GREATER_EQUAL = "gt&equal";

    private static final String LESS_EQUAL = "lt&equal";

    private static final String GREATER_THAN = "gt";

    private static final String LESS_THAN = "lt";

    private static final int MAX_THRESHOLD_LEVEL = 3;

    /**
     * Any value at or below ERROR_VALUE counts as invalid, not only the marker itself.
     */
    @Override
    public Integer call(Double value, String thresholds, String compareLogic) {
        // 值无效或门限、比较逻辑为空时返回0
        if (value == null || Double.compare(value, ERROR_VALUE) <= 0
                || StringUtils.isBlank(compareLogic) || StringUtils.isBlank(thresholds)) {
            return 0;
        }
        String[] allLevelThresholds = thresholds.split("_");
        try {
            // Only the first three thresholds are ever parsed. For example, "90_80_70_60" with
            // "gt&equal" and value 85 fails 90, passes 80 and returns 2.
            for (int i = 0; i < allLevelThresholds.length && i < MAX_THRESHOLD_LEVEL; ++i) {
                double threshold = Double.parseDouble(allLevelThresholds[i]);
                // 如果超过告警门限，则返回相应的告警级别，3往前
                if (isRaise(value, threshold, compareLogic)) {
                    return MAX_THRESHOLD_LEVEL - i;
                }
            }
        } catch (NumberFormatException e) {
            // A threshold that cannot be parsed fails the whole call, but only if it is reached
            // before a level has already been returned.
            throw new IllegalArgumentException("invalid threshold value " + thresholds);
        }
        return 0;
    }

    private boolean isRaise(double value, double threshold, String compareLogic) {
        // Going through Double.toString gives BigDecimal the short decimal form, so the comparison
        // sees 0.1 as 0.1 and not as its longer binary expansion.
        BigDecimal thresholdDecimal = new BigDecimal(Double.toString(threshold));
        BigDecimal valueDecimal = new BigDecimal(Double.toString(value));
        switch (compareLogic) {
            case GREATER_EQUAL:
                return valueDecimal.compareTo(thresholdDecimal) >= 0;
            case LESS_EQUAL:
                return valueDecimal.compareTo(thresholdDecimal) <= 0;
            case GREATER_THAN:
                return valueDecimal.compareTo(thresholdDecimal) > 0;
            case LESS_THAN:
                return valueDecimal.compareTo(thresholdDecimal) < 0;
            // With an unknown keyword no threshold is ever crossed, so call returns 0.
            default:
                return false;
        }
    }
}
