/*
 * Spark SQL UDF registered as TQL operator NISUM1 that hands its single Double argument to
 * MathBaseMethod.sumBaseMethod and returns that result unchanged.
 */
package com.huawei.nce.analyzer.baseoperator.udf.sum;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;
import com.huawei.nce.analyzer.baseoperator.udf.MathBaseMethod;

import org.apache.spark.sql.api.java.UDF1;

/**
 * 1个大数表达式累加
 * 
 */
@TQLOperator(name = "NISUM1", type = OperatorType.SPARK)
public class Sum1Method implements Constant, UDF1<Double, Double>
{
    private static final long serialVersionUID = 3981049774142436010L;
    
    @Override
    public Double call(Double value1)
    {
        // No null or range check happens here, so any handling of such input comes only from
        // sumBaseMethod.
        return MathBaseMethod.sumBaseMethod(value1);
    }
    
}
