/*
 * Spark SQL function NIPERIODTIMESTAMP3: adds offset times the period's length in milliseconds to
 * a timestamp, with no calendar alignment, so months and years use the fixed lengths from the
 * period parser.
 */
package com.huawei.nce.analyzer.baseoperator.udf.time;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.common.CommonMethod;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import org.apache.spark.sql.api.java.UDF3;

/**
 * 简述时间偏移量计算
 * NIPERIODTIMESTAMP3(timestamp, '1s', 1)
 */
@TQLOperator(name = "NIPERIODTIMESTAMP3", type = OperatorType.SPARK)
public class PeriodTimeStamp3 implements Constant, UDF3<Long, String, Integer, Long> {
    /**
     * serial
     */
    private static final long serialVersionUID = 1736416950007905923L;

    @Override
    public Long call(Long currentTime, String period, Integer offset) {
        // Nulls are rejected first because the parser would hit a NullPointerException on a null
        // period.
        validateParam(currentTime, period, offset);
        PeriodTimestampParm parm = new PeriodTimestampParm(period);
        if (!parm.isValid()) {
            throw new IllegalStateException("invalid period " + period);
        }
        // For seconds the parser's value is the number itself, so '1s' gives 1 before it is scaled
        // to milliseconds.
        long periodTime = (long) (parm.getPeriodValue() * MS_IN_ONE_SEC);
        if (!CommonMethod.isDoubleDataEffective((double) periodTime)) {
            return ERROR_RETURN_VALUE_LONG;
        }
        // The offset passes through double, so the product is computed in floating point and
        // truncated toward zero. For example, '1s' with offset 1 adds one second's worth of
        // milliseconds.
        return currentTime + (long) (offset.doubleValue() * periodTime);
    }

    private void validateParam(Long currentTime, String period, Integer offset) throws IllegalStateException {
        if (null == currentTime) {
            throw new IllegalStateException("null currentTime");
        }
        if (null == period) {
            throw new IllegalStateException("null period");
        }
        if (null == offset) {
            throw new IllegalStateException("null offset");
        }
    }
}
