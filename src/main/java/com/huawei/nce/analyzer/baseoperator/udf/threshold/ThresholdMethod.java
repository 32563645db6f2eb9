/*
 * Spark SQL UDF (NITHRESHOLD2) that picks a threshold: value2 if
 * CommonMethod.isDoubleDataEffective accepts it, otherwise value1 if accepted, otherwise
 * Double.MAX_VALUE.
 */
package com.huawei.nce.analyzer.baseoperator.udf.threshold;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.common.CommonMethod;

import org.apache.spark.sql.api.java.UDF2;

/**
 * 判断阀值
 * 
 */
@TQLOperator(name = "NITHRESHOLD2", type = OperatorType.SPARK)
public class ThresholdMethod implements UDF2<Double, Double, Double>
{
    private static final long serialVersionUID = -6699689572987908514L;
    private static final OssLog LOGGER = OssLogFactory.getLog(ThresholdMethod.class);
    @Override
    public Double call(Double value1, Double value2)
    {
        LOGGER.warn("The value1 is {}, The value2 is {}.", value1, value2);
        Double value;
        // value2 takes priority, so value1 is consulted only when value2 is rejected.
        if(!CommonMethod.isDoubleDataEffective(value2))
        {
            if(!CommonMethod.isDoubleDataEffective(value1))
            {
                // When neither argument is accepted, Double.MAX_VALUE is returned, a bound that no
                // finite double exceeds.
                value = Double.MAX_VALUE;
            }
            else {
                value = value1;
            }
        }
        else
        {
            value = value2;
        }

        LOGGER.warn("The value is {}.", value);
        return value;
    }
    
}
