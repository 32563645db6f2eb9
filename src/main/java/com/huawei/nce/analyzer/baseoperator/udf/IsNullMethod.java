/*
 * Spark function NIISNULL that returns its input when CommonMethod.isDoubleDataEffective accepts
 * it and 0.0 otherwise.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.common.CommonMethod;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import org.apache.spark.sql.api.java.UDF1;

/**
 * 空值代换.<br>
 * 如果被代换值无效,则返回0.
 * 
 */
@TQLOperator(name = "NIISNULL", type = OperatorType.SPARK)
public final class IsNullMethod implements Constant, UDF1<Double, Double> {

    /**
     * 序列化UID
     */
    private static final long serialVersionUID = -6691478302095178379L;

	@Override
    public Double call(Double replacedVal) {
        Double replacedValue = replacedVal;
        // Null and every other value the check rejects collapse to 0.0, so they can no longer be
        // told apart from a real zero.
        if (!CommonMethod.isDoubleDataEffective(replacedValue)) {
            replacedValue = 0D;
        }
        return replacedValue;
    }

}
