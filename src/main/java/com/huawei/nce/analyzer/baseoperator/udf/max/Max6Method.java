/*
 * Registers a six-argument Spark SQL function as the TQL operator NIMAX6. Spark calls it per row
 * with six Double column values, and the function forwards them in order to the shared maximum
 * helper and returns what the helper computes.
 */
package com.huawei.nce.analyzer.baseoperator.udf.max;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;
import com.huawei.nce.analyzer.baseoperator.udf.MathBaseMethod;

import org.apache.spark.sql.api.java.UDF6;

/**
 * 查找指定数据的最大值
 *
 */
@TQLOperator(name = "NIMAX6", type = OperatorType.SPARK)
public class Max6Method implements Constant, UDF6<Double, Double, Double, Double, Double, Double, Double> {
    /**
     * Pins the serialized form, because Spark sends UDF instances to executors by Java
     * serialization.
     */
    private static final long serialVersionUID = -4083815882913239842L;

    /**
     * 查找参数列表中最大值
     *
     * @param value 待操作数据对象
     * @return 运算得到的最大值
     */
    @Override
    public Double call(Double value, Double value1, Double value2, Double value3, Double value4, Double value5) {
        // The six values pass through boxed and unchanged, so any null reaches the helper as is.
        return MathBaseMethod.maxBaseMethod(value, value1, value2, value3, value4, value5);
    }
}
