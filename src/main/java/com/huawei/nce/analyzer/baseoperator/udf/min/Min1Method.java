/*
 * Exposes a one-argument Spark SQL function, registered as the TQL operator NIMIN1, that passes
 * its single Double column value to the shared minimum helper and returns that helper's result
 * unchanged.
 */
package com.huawei.nce.analyzer.baseoperator.udf.min;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;
import com.huawei.nce.analyzer.baseoperator.udf.MathBaseMethod;

import org.apache.spark.sql.api.java.UDF1;

/**
 * 查找指数据的最小值
 *
 */
@TQLOperator(name = "NIMIN1", type = OperatorType.SPARK)
public class Min1Method implements Constant, UDF1<Double, Double> {
    /**
     * Pins the serialized form, because Spark ships UDF instances to executors by Java
     * serialization.
     */
    private static final long serialVersionUID = -6596670411338211461L;

    /**
     * 查找参数列表中最小值
     *
     * @param value 待操作数据对象
     * @return 运算得到的最小值
     */
    @Override
    public Double call(Double value) {
        // The value stays boxed, so a null column value reaches the helper untouched.
        return MathBaseMethod.minBaseMethod(value);
    }
}
