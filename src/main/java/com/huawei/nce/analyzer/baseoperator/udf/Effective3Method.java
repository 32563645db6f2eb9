/*
 * Spark function NIEFFECTIVE3 that returns the first of three doubles accepted by
 * CommonMethod.isDoubleDataEffective, or ERROR_RETURN_VALUE_DOUBLE when none is.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import org.apache.spark.sql.api.java.UDF3;

@TQLOperator(name = "NIEFFECTIVE3", type = OperatorType.SPARK)
public class Effective3Method implements Constant, UDF3<Double, Double, Double, Double> {
    /**
     * 序列化UID
     */
    private static final long serialVersionUID = 26965811038482831L;

    /**
     * 返回参数中第一个有效值
     * 
     * @param value1 第一个参数
     * @param value2 第二个参数
     * @param value3 第三个参数
     * @return 第一个有效值,均无效时返回错误值
     */
    @Override
    public Double call(Double value1, Double value2, Double value3) {
        // Values are checked in the order value1, value2, value3, and checking stops at the first
        // effective one.
        return EffectiveBase.effectiveBase(value1, value2, value3);
    }
}
