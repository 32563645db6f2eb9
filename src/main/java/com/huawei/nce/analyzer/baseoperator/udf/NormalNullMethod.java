/*
 * Spark SQL function NINORMALNULL turns the ERROR_VALUE marker into SQL null and returns every
 * other value, including null, unchanged.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import org.apache.spark.sql.api.java.UDF1;

/**
 * 归一化算子，错误标记值转为null
 */
@TQLOperator(name = "NINORMALNULL", type = OperatorType.SPARK)
public class NormalNullMethod implements Constant, UDF1<Double, Double> {

    private static final long serialVersionUID = -6371018030904765869L;

    @Override
    public Double call(Double value) {
        if (value == null) {
            return null;
        }
        // Double.compare needs an exact match, so a value that is only close to the marker is
        // passed through.
        if (0 != Double.compare(value, ERROR_VALUE)) {
            return value;
        }
        return null;
    }
}
