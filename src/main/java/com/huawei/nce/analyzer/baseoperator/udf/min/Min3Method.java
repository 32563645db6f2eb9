/*
 * Registers a three-argument Spark SQL function as the TQL operator NIMIN3. Spark calls it per row
 * with three Double column values, which are forwarded in order to the shared minimum helper.
 */
package com.huawei.nce.analyzer.baseoperator.udf.min;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;
import com.huawei.nce.analyzer.baseoperator.udf.MathBaseMethod;

import org.apache.spark.sql.api.java.UDF3;

/**
 * 查找指数据的最小值
 *
 */
@TQLOperator(name = "NIMIN3", type = OperatorType.SPARK)
public class Min3Method implements Constant, UDF3<Double, Double, Double, Double> {
    /**
     * Keeps the serialized form stable, because Spark serializes UDF instances for executors.
     */
    private static final long serialVersionUID = 5712791602899649104L;

    /**
     * 查找参数列表中最小值
     *
     * @param value 待操作数据对象
     * @return 运算得到的最小值
     */
    @Override
    public Double call(Double value, Double value1, Double value2) {
        // The three values pass through boxed, so nulls are left to the helper's handling.
        return MathBaseMethod.minBaseMethod(value, value1, value2);
    }
}
