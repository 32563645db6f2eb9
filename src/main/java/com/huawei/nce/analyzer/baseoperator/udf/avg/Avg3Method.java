/*
 * Registers a three-argument Spark SQL function as the TQL operator NIAVG3. Spark calls it once
 * per row with three Double column values, which are forwarded in order to the shared averaging
 * helper.
 */
package com.huawei.nce.analyzer.baseoperator.udf.avg;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;
import com.huawei.nce.analyzer.baseoperator.udf.MathBaseMethod;

import org.apache.spark.sql.api.java.UDF3;

/**
 * 查找指定数据的平均值
 *
 */
@TQLOperator(name = "NIAVG3", type = OperatorType.SPARK)
public class Avg3Method implements Constant, UDF3<Double, Double, Double, Double> {
    /**
     * Keeps the serialized form stable, because Spark serializes UDF instances to send them to
     * executors.
     */
    private static final long serialVersionUID = -8396156682837917948L;

    /**
     * 查找参数的平均值
     *
     * @param value1 待操作的数据
     * @param value2 待操作的数据
     * @param value3 待操作的数据
     * @return 运算的结果
     */
    @Override
    public Double call(Double value1, Double value2, Double value3) {
        // Order and boxing are kept, so nulls reach the helper unchanged and the helper alone
        // decides the average.
        return MathBaseMethod.avgBaseMethod(value1, value2, value3);
    }
}
