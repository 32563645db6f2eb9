package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.spark.sql.api.java.UDF3;

/**
 * Returns 1.0 when maxValue reaches the critical threshold, else 0.0. A null or zero threshold
 * counts as unset, and the major threshold is used only when the critical one is unset. A null
 * maxValue gives 0.0.
 */
@TQLOperator(name = "NIBEYONDCOMPARE", type = OperatorType.SPARK)
public class BeyondCompare implements UDF3<Double, Double, Double, Double> {

    /**
     * 序列化UID
     */
    private static final long serialVersionUID = -8023904835941430355L;

    @Override
    public Double call(final Double maxValue, final Double thresholdCRI, final Double thresholdMAJ) {
        if (null == maxValue) {
            return 0.0;
        }
        if (null != thresholdCRI && thresholdCRI != 0) {
            if (maxValue >= thresholdCRI) {
                return 1.0;
            }
            return 0.0;
        }
        if (null != thresholdMAJ && thresholdMAJ != 0) {
            if (maxValue >= thresholdMAJ) {
                return 1.0;
            }
            return 0.0;
        }
        return 0.0;
    }

}
