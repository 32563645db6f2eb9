/*
 * Spark SQL function NINORMAL lets a value through only when it is effective and lies within the
 * inclusive range from low to high. Otherwise it returns the caller's default. When value, low or
 * high is null, it returns the error value instead.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.common.CommonMethod;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import org.apache.spark.sql.api.java.UDF4;

/**
 * 归一化算子
 */
@TQLOperator(name = "NINORMAL", type = OperatorType.SPARK)
public class NormalMethod implements Constant, UDF4<Double, Double, Double, Double, Double> {
    private static final long serialVersionUID = 5607251564712161503L;

    @Override
    public Double call(Double value, Double low, Double high, Double defaultValue) {
        // 参数缺失时返回错误值，不使用默认值
        Double normValue = ERROR_RETURN_VALUE_DOUBLE;
        if(value != null && low != null && high != null){
            normValue = defaultValue;
            // For value 5 with bounds 0 and 10 this returns 5, but value 12 returns defaultValue.
            if (CommonMethod.isDoubleDataEffective(value) && value >= low && value <= high) {
                normValue = value;
            }
        }
        return normValue;
    }
}
