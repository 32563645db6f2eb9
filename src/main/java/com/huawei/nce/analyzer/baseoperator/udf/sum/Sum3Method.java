/*
 * Spark SQL UDF registered as TQL operator NISUM3 that forwards its three Double arguments, in
 * order, to MathBaseMethod.sumBaseMethod and returns whatever it produces.
 */
package com.huawei.nce.analyzer.baseoperator.udf.sum;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;
import com.huawei.nce.analyzer.baseoperator.udf.MathBaseMethod;

import org.apache.spark.sql.api.java.UDF3;

/**
 * 3个大数表达式累加
 * 
 */
@TQLOperator(name = "NISUM3", type = OperatorType.SPARK)
public class Sum3Method implements Constant, UDF3<Double, Double, Double, Double>
{
    private static final long serialVersionUID = 4132923283446056662L;
    
    @Override
    public Double call(Double value1, Double value2, Double value3)
    {
        // Nulls and other edge inputs reach sumBaseMethod as given, since this method adds no
        // checks of its own.
        return MathBaseMethod.sumBaseMethod(value1, value2, value3);
    }
    
}
