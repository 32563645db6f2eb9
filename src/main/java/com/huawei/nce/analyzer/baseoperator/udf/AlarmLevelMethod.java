/*
 * Spark function NIALARMLEVEL that maps a value to an alarm level from 0 to 4. It compares the
 * value against one specific threshold or against an underscore-separated threshold list, using
 * compareLogic 1 to 4 for >=, <=, > and <. A null value gives 0, a value at or below ERROR_VALUE
 * or a null compareLogic gives -1, and no match gives 0.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import java.math.BigDecimal;

import org.apache.spark.sql.api.java.UDF4;

@TQLOperator(name = "NIALARMLEVEL", type = OperatorType.SPARK)
public class AlarmLevelMethod implements Constant, UDF4<Double, Double, String, Integer, Integer> {
    private static final long serialVersionUID = -5245416483506113821L;

    private static final int GREATER_EQUAL = 1;

    private static final int LESS_EQUAL = 2;

    private static final int GREATER_THAN = 3;

    private static final int LESS_THAN = 4;

    public static final String ABSENT_THRESHOLD = "E1";


    public Integer call(Double value, Double specificThreshold, String thresholds, Integer compareLogic) {

        //value is null
        if (value == null) {
            return 0;
        }

        // 值是怪值、错误值
        if (Double.compare(value, ERROR_VALUE) <= 0 || compareLogic == null) {
            return -1;
        }

        if (specificThreshold == null && thresholds == null) {
            return 0;
        }
        // A specific threshold takes priority over the list and can only yield level 4 or 0.
        if (specificThreshold != null) {
            if (isRaise(value, specificThreshold.doubleValue(), compareLogic)) {
                return 4;
            }
            return 0;
        }
        // Entry i maps to level 4 - i and the first match wins; e.g. "90_E1_70" with value 75 and
        // GREATER_EQUAL: 90 fails, E1 is skipped, 70 matches at i = 2 and the result is 2.
        String[] allLevelThresholds = thresholds.split("_");
        for (int i = 0; i < allLevelThresholds.length; i++) {
            if (!ABSENT_THRESHOLD.equals(allLevelThresholds[i])) {
                try {
                    double threshold = Double.parseDouble(allLevelThresholds[i]);
                    if (isRaise(value, threshold, compareLogic)) {
                        return 4 - i;
                    }
                } catch (NumberFormatException e) {
                    // Any entry that is neither numeric nor the placeholder aborts the call
                    // instead of being skipped.
                    throw new IllegalArgumentException("invalid threshold value " + allLevelThresholds[i]);
                }
            }
        }
        return 0;
    }

    private boolean isRaise(double value, double threshold, int compareLogic) {
        // Going through Double.toString compares the values by their shortest decimal form; an
        // unknown compareLogic falls to the default and never raises a level.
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
        default:
            return false;
        }
    }

}
