/*
 * Spark function NIEFFECTIVE2 that returns the first of two doubles accepted by
 * CommonMethod.isDoubleDataEffective, or ERROR_RETURN_VALUE_DOUBLE when neither is.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import org.apache.spark.sql.api.java.UDF2;

@TQLOperator(name = "NIEFFECTIVE2", type = OperatorType.SPARK)
public class Effective2Method implements Constant, UDF2<Double, Double, Double> {
    /**
     * 序列化UID
     */
    private static final long serialVersionUID = 26965811038482831L;

    /**
     * 返回参数中第一个有效值
     * 
     * @param value1 第一个参数
     * @param value2 第二个参数
     * @return 第一个有效值,均无效时返回错误值
     */
    @Override
    public Double call(Double value1, Double value2) {
        // Argument order matters: value1 wins whenever it is effective, whatever value2 holds.
        return EffectiveBase.effectiveBase(value1, value2);
    }
}
