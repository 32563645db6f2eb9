/*
 * Registers a two-argument Spark SQL function under the TQL operator name NIMAX2. Each call
 * forwards both Double column values, in order, to the shared maximum helper and returns its
 * result.
 */
package com.huawei.nce.analyzer.baseoperator.udf.max;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;
import com.huawei.nce.analyzer.baseoperator.udf.MathBaseMethod;

import org.apache.spark.sql.api.java.UDF2;

/**
 * 查找指定数据的最大值
 *
 */
@TQLOperator(name = "NIMAX2", type = OperatorType.SPARK)
public class Max2Method implements Constant, UDF2<Double, Double, Double> {
    /**
     * Pins the serialized form, because Spark sends UDF instances to executors by Java
     * serialization.
     */
    private static final long serialVersionUID = -5712151276342630746L;

    /**
     * 查找参数列表中最大值
     *
     * @param value  待操作数据对象
     * @param value1 待操作数据对象
     * @return 运算得到的最大值
     */
    @Override
    public Double call(Double value, Double value1) {
        // Both arguments stay boxed, so nulls reach the helper and it alone picks the maximum.
        return MathBaseMethod.maxBaseMethod(value, value1);
    }
}
