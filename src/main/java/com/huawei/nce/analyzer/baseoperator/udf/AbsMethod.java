/*
 * Spark function NIABS that returns the absolute value of an effective double, passes other
 * non-null values through unchanged, and maps null to ERROR_RETURN_VALUE_DOUBLE.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.common.CommonMethod;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import org.apache.spark.sql.api.java.UDF1;

@TQLOperator(name = "NIABS", type = OperatorType.SPARK)
public class AbsMethod implements Constant, UDF1<Double, Double> {

    /**
     * 序列化UID
     */
    private static final long serialVersionUID = -6371018030904765869L;

    @Override
    public Double call(final Double absVal) {
        if (absVal != null) {
            Double absValue = absVal;
            // For example, -3.5 gives 3.5; a non-null value that the check rejects is returned as
            // given, not as the error value.
            if (CommonMethod.isDoubleDataEffective(absValue)) {
                absValue = Math.abs(absVal);
            }
            return absValue;
        } else {
            return ERROR_RETURN_VALUE_DOUBLE;
        }

    }
}
