/*
 * Registers a four-argument Spark SQL function as the TQL operator NIMIN4. For each row Spark
 * supplies four Double column values, and the function forwards them in order to the shared
 * minimum helper and returns its result.
 */
package com.huawei.nce.analyzer.baseoperator.udf.min;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;
import com.huawei.nce.analyzer.baseoperator.udf.MathBaseMethod;

import org.apache.spark.sql.api.java.UDF4;

/**
 * 查找指数据的最小值
 *
 */
@TQLOperator(name = "NIMIN4", type = OperatorType.SPARK)
public class Min4Method implements Constant, UDF4<Double, Double, Double, Double, Double> {
    /**
     * Fixes the serialized form, because Spark ships UDF instances to executors by Java
     * serialization.
     */
    private static final long serialVersionUID = -759399267192050823L;

    /**
     * 查找参数列表中最小值
     *
     * @param value 待操作数据对象
     * @return 运算得到的最小值
     */
    @Override
    public Double call(Double value, Double value1, Double value2, Double value3) {
        // All four values pass through boxed, so nulls reach the helper, which decides the
        // minimum.
        return MathBaseMethod.minBaseMethod(value, value1, value2, value3);
    }
}
