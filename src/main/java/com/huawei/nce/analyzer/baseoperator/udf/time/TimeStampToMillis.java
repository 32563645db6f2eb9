package com.huawei.nce.analyzer.baseoperator.udf.time;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.sql.Timestamp;

import org.apache.spark.sql.api.java.UDF1;

/**
 * Timestamp转换为毫秒数
 * NITIMESTAMP_TO_MILLIS(timestamp)
 */
@TQLOperator(name = "NITIMESTAMP_TO_MILLIS", type = OperatorType.SPARK)
public class TimeStampToMillis implements UDF1<Timestamp, Long> {
    /**
     * serial
     */
    private static final long serialVersionUID = -2561490997261764017L;

    @Override
    public Long call(Timestamp timestamp) {
        // A null input gives null. The result is milliseconds since the epoch.
        if (null == timestamp) {
            return null;
        }
        return timestamp.getTime();
    }
}
