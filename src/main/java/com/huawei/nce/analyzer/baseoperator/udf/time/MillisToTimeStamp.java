/*
 * Converts an epoch-millisecond value into a java.sql.Timestamp, serving as the Spark SQL function
 * NIMILLIS_TO_TIMESTAMP.
 */
package com.huawei.nce.analyzer.baseoperator.udf.time;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.sql.Timestamp;

import org.apache.spark.sql.api.java.UDF1;

/**
 * 毫秒数转换为Timestamp
 * NIMILLIS_TO_TIMESTAMP(millis)
 */
@TQLOperator(name = "NIMILLIS_TO_TIMESTAMP", type = OperatorType.SPARK)
public class MillisToTimeStamp implements UDF1<Long, Timestamp> {
    /**
     * serial
     */
    private static final long serialVersionUID = 5560072261387005326L;

    @Override
    public Timestamp call(Long millisExpr) {
        // A null argument fails the row with an exception instead of yielding null, unlike the
        // inverse NITIMESTAMP_TO_MILLIS.
        if (null == millisExpr) {
            throw new IllegalStateException("null millisExpr");
        }
        return new Timestamp(millisExpr);
    }
}
