/*
 * Exposes a one-argument Spark SQL function, registered as the TQL operator NIAVG1, that passes
 * its single Double column value to the shared averaging helper and returns that helper's result
 * unchanged.
 */
package com.huawei.nce.analyzer.baseoperator.udf.avg;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;
import com.huawei.nce.analyzer.baseoperator.udf.MathBaseMethod;

import org.apache.spark.sql.api.java.UDF1;

/**
 * 查找指定数据的平均值
 *
 */
@TQLOperator(name = "NIAVG1", type = OperatorType.SPARK)
public class Avg1Method implements Constant, UDF1<Double, Double> {
    /**
     * Pins the serialized form, because Spark ships UDF instances to executors by Java
     * serialization.
     */
    private static final long serialVersionUID = -7011657536481646324L;

    /**
     * 查找参数的平均值
     *
     * @param value 待操作的数据
     * @return 运算的结果
     */
    @Override
    public Double call(Double value) {
        // The value stays boxed here, so a null column value reaches the helper as is.
        return MathBaseMethod.avgBaseMethod(value);
    }
}
