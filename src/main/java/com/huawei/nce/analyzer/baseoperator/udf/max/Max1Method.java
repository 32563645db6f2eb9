/*
 * Exposes a one-argument Spark SQL function, registered as the TQL operator NIMAX1, that hands its
 * single Double column value to the shared maximum helper and returns that helper's result as is.
 */
package com.huawei.nce.analyzer.baseoperator.udf.max;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;
import com.huawei.nce.analyzer.baseoperator.udf.MathBaseMethod;

import org.apache.spark.sql.api.java.UDF1;

/**
 * 查找指定数据的最大值
 *
 */
@TQLOperator(name = "NIMAX1", type = OperatorType.SPARK)
public class Max1Method implements Constant, UDF1<Double, Double> {
    /**
     * Pins the serialized form, because Spark ships UDF instances to executors by Java
     * serialization.
     */
    private static final long serialVersionUID = 4761297593487564154L;

    /**
     * 查找参数列表中最大值
     *
     * @param value 待操作数据对象
     * @return 运算得到的最大值
     */
    @Override
    public Double call(Double value) {
        // The value stays boxed, so a null column value reaches the helper unchanged.
        return MathBaseMethod.maxBaseMethod(value);
    }
}
