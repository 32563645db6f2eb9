/*
 * Spark SQL UDF registered as TQL operator NISUM5 that forwards its five Double arguments, in
 * order, to MathBaseMethod.sumBaseMethod and returns whatever it produces.
 */
package com.huawei.nce.analyzer.baseoperator.udf.sum;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;
import com.huawei.nce.analyzer.baseoperator.udf.MathBaseMethod;

import org.apache.spark.sql.api.java.UDF5;

/**
 * 5个大数表达式累加
 * 
 */
@TQLOperator(name = "NISUM5", type = OperatorType.SPARK)
public class Sum5Method implements Constant, UDF5<Double, Double, Double, Double, Double, Double>
{
    private static final long serialVersionUID = 5316959500230822510L;
    
    @Override
    public Double call(Double value1, Double value2, Double value3, Double value4, Double value5)
    {
        // Nulls and other edge inputs reach sumBaseMethod as given, since this method adds no
        // checks of its own before delegating.
        return MathBaseMethod.sumBaseMethod(value1, value2, value3, value4, value5);
    }
    
}
