/*
 * Spark function NIIF that returns trueResult when the condition is true and falseResult when it
 * is false. A null condition, or a null in the chosen branch, gives ERROR_RETURN_VALUE_DOUBLE.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import org.apache.spark.sql.api.java.UDF3;

/**
 * 如果第一个参数为true,则返回第二个参数,否则返回第三个参数.
 */
@TQLOperator(name = "NIIF", type = OperatorType.SPARK)
public class IFMethod implements Constant, UDF3<Boolean, Double, Double, Double> {
    /**
     * 序列化UID
     */
    private static final long serialVersionUID = -8220423191145649003L;

    @Override
    public Double call(final Boolean condition, final Double trueResult, final Double falseResult) {
        if (null == condition) {
            return ERROR_RETURN_VALUE_DOUBLE;
        } else if (condition) {
            // Only the selected branch is null-checked, so the other argument may be null without
            // affecting the result.
            if (trueResult != null) {
                return trueResult;
            } else {
                return ERROR_RETURN_VALUE_DOUBLE;
            }
        } else {
            if (falseResult != null) {
                return falseResult;
            } else {
                return ERROR_RETURN_VALUE_DOUBLE;
            }
        }
    }
}
