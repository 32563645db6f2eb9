/*
 * Spark SQL function LOG10METHOD takes the base-10 logarithm of a ratio. A ratio above 1 is first
 * rounded to a whole number, and the result is then cut to at most three decimal places through
 * DecimalFormat and parsed back into a Double.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.text.DecimalFormat;

import org.apache.spark.sql.api.java.UDF1;

@TQLOperator(name = "LOG10METHOD", type = OperatorType.SPARK)
public class Log10Method implements UDF1<Double, Double> {
    private static final long serialVersionUID = 4761297593487774154L;

    private static final Double TINY_VAL = 1.0E-12;

    @Override
    public Double call(Double lossRatio) {
        // A null or zero input is treated as 1e-12, which gives log10 = -12.0.
        Double lossRatioTmp = lossRatio == null || lossRatio == 0 ? TINY_VAL : lossRatio;
        // Only ratios above 1 are rounded, so 2.6 becomes 3.0 and gives 0.477, while 0.5 stays as
        // it is.
        if (lossRatioTmp > 1.0) {
            lossRatioTmp = (double) Math.round(lossRatioTmp);
        }
        Double logLossRatio = Math.log10(lossRatioTmp);
        // 非正值先保留2位小数，最终结果保留3位小数
        DecimalFormat df;
        String stringLogLossRatio;
        // Non-positive results go through the two-decimal format first, so -0.30103 becomes -0.3
        // there and the three-decimal pass keeps it at -0.3.
        if (logLossRatio <= 0) {
            df = new DecimalFormat("#.00");
            stringLogLossRatio = df.format(logLossRatio);
            logLossRatio = Double.valueOf(stringLogLossRatio);
        }
        df = new DecimalFormat("#.000");
        stringLogLossRatio = df.format(logLossRatio);
        logLossRatio = Double.valueOf(stringLogLossRatio);
        return logLossRatio;
    }
}
