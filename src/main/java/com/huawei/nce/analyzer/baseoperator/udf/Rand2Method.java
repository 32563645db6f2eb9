/*
 * Spark SQL function NIRAND2 returns a random double between its two bounds, drawn from
 * SecureRandom. It returns the error value when either bound is not effective.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.common.CommonMethod;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import java.security.SecureRandom;

import org.apache.spark.sql.api.java.UDF2;

@TQLOperator(name = "NIRAND2", type = OperatorType.SPARK)
public class Rand2Method implements Constant, UDF2<Double, Double, Double> {

    private static final long serialVersionUID = -6371018030904765869L;

    @Override
    public Double call(Double minValue, Double maxValue) {
        // 最小值或最大值无效时，返回错误值
        if (CommonMethod.isDoubleDataEffective(minValue) && CommonMethod.isDoubleDataEffective(maxValue)) {
            SecureRandom sr = new SecureRandom();
            // nextDouble lies in [0, 1), so min 2 and max 6 with a draw of 0.25 give 3. Swapped
            // bounds give values from the lower bound (exclusive) up to the higher one.
            return minValue + (maxValue - minValue) * sr.nextDouble();
        }
        return ERROR_RETURN_VALUE_DOUBLE;
    }
}
