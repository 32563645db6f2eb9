/*
 * Spark function NIISNULL2 that returns its first argument when CommonMethod.isDoubleDataEffective
 * accepts it and the second otherwise.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.common.CommonMethod;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import org.apache.spark.sql.api.java.UDF2;

@TQLOperator(name = "NIISNULL2", type = OperatorType.SPARK)
public class IsNull2Method implements Constant, UDF2<Double, Double, Double> {
    /**
     * 序列化UID
     */
    private static final long serialVersionUID = -569420945115998300L;

    /**
     * 空值代换.<br>
     * 如果被代换值无效,则使用代换值.
     * 
     * @param replacedVal 被代换值
     * @param replaceVal 代换值
     * @return replacedVal ? replaceVal
     */
    @Override
    public Double call(Double replacedVal, Double replaceVal) {
        Double replacedValue = replacedVal;
        // The replacement is returned as given, so an ineffective or null replaceVal comes back
        // unchanged.
        if (!CommonMethod.isDoubleDataEffective(replacedValue)) {
            replacedValue = replaceVal;
        }
        return replacedValue;
    }
}
