/*
 * Spark SQL function NIUUID ignores its argument and returns a new random UUID string on every
 * call, so each row gets its own identifier.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.util.UUID;

import org.apache.spark.sql.api.java.UDF1;

/**
 * NIUUID自定义算子实现
 * 使用方式：select Niuuid(1)  from t1
 * 返回每行对应的uuid,
 */
@TQLOperator(name = "NIUUID", type = OperatorType.SPARK)
public class UUIDMethod implements UDF1<Long, String> {
    private static final long serialVersionUID = 4437656085196924011L;

    @Override
    public String call(Long ignored) {
        return UUID.randomUUID().toString();
    }
}
