/*
 * Spark SQL UDF registered as TQL operator NISUM2 that forwards its two Double arguments, in
 * order, to MathBaseMethod.sumBaseMethod and returns the result.
 */
package com.huawei.nce.analyzer.baseoperator.udf.sum;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;
import com.huawei.nce.analyzer.baseoperator.udf.MathBaseMethod;

import org.apache.spark.sql.api.java.UDF2;

/**
 * 2个大数表达式累加
 * 
 */
@TQLOperator(name = "NISUM2", type = OperatorType.SPARK)
public class Sum2Method implements Constant, UDF2<Double, Double, Double>
{
    private static final long serialVersionUID = 3981049774142436010L;
    
    @Override
    public Double call(Double value1, Double value2)
    {
        // Nulls and other edge inputs reach sumBaseMethod as given, since this method adds no
        // checks of its own.
        return MathBaseMethod.sumBaseMethod(value1, value2);
    }
}
