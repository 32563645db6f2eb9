/*
 * Spark SQL function QVALUE turns a bit error ratio into a score clamped between -55 and 18.
 * getQValue first handles inputs outside the valid range. It then divides one polynomial by
 * another, with the pair chosen by whether the ratio is below BER_MIDDLE. Finally it takes 20
 * times log10 of the negated quotient.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.spark.sql.api.java.UDF1;

@TQLOperator(name = "QVALUE", type = OperatorType.SPARK)
public class QValueUtil implements Constant, UDF1<Double, Double> {

    private static final double BER_MIN = 1e-15;

    private static final double BER_MAX = 0.5;

    private static final double BER_MIDDLE = 0.02425;

    private static final double Q_VALUE_INDEX = -2.0;

    private static final double Q_VALUE_MAX = 18.0;

    private static final double Q_VALUE_MIN = -55.0;

    private static final BigDecimal Q_VALUE_BASIC = BigDecimal.valueOf(20);

    private static final List<Double> RATIO_A = Arrays.asList(-3.969683028665376e+01,
            2.209460984245205e+02, -2.759285104469687e+02,
            1.383577518672690e+02, -3.066479806614716e+01,
            2.506628277459239e+00);

    private static final List<Double> RATIO_B = Arrays.asList(-5.447609879822406e+01,
            1.615858368580409e+02, -1.556989798598866e+02,
            6.680131188771972e+01, -1.328068155288572e+01,
            1.0);

    private static final List<Double> RATIO_C = Arrays.asList(-7.784894002430293e-03,
            -3.223964580411365e-01, -2.400758277161838e+00,
            -2.549732539343734e+00, 4.374664141464968e+00,
            2.938163982698783e+00);

    private static final List<Double> RATIO_D = Arrays.asList(7.784695709041462e-03,
            3.224671290700398e-01, 2.445134137142996e+00,
            3.754408661907416e+00, 1.0);

    private static final long serialVersionUID = -4286476269687684465L;

    /**
     * Evaluates by Horner's rule, with coefficients running from the highest power down to the
     * constant, so [a, b, c] at x gives (a*x + b)*x + c. An exact zero becomes Double.MIN_NORMAL,
     * so the result never acts as a divisor of zero.
     */
    private static double sumOfPolynomial(double qValue, List<Double> ratio) {

        double sum = 0;

        for (double rat : ratio) {

            sum *= qValue;

            sum += rat;

        }

        return Double.compare(sum, 0) == 0 ? Double.MIN_NORMAL : sum;

    }

    public static double getQValue(double ber) {

        // Ratios from 0 up to BER_MIN return the maximum at once. Negative values, NaN, and
        // anything from BER_MAX upward fail the next check and return the minimum.
        if (ber <= BER_MIN && ber >= 0) {

            return Q_VALUE_MAX;

        }

        boolean isBerValid = ber > BER_MIN && ber < BER_MAX;

        if (!isBerValid) {

            return Q_VALUE_MIN;

        }

        double normsinvBer;

        if (ber < BER_MIDDLE) {

            // ber is below 1 here, so its natural log is negative, the product with -2 is
            // positive, and the square root is real.
            double qValue = Math.sqrt(Q_VALUE_INDEX * Math.log(ber));

            normsinvBer = sumOfPolynomial(qValue, RATIO_C) / sumOfPolynomial(qValue, RATIO_D);

        } else {

            // This branch centres the ratio on 0.5, so qValue lies between about -0.476 and 0.
            double qValue = ber - BER_MAX;

            double rValue = qValue * qValue;

            normsinvBer = qValue * sumOfPolynomial(rValue, RATIO_A) / sumOfPolynomial(rValue, RATIO_B);

        }

        // BigDecimal scales log10 of the negated quotient by 20, so a quotient of -10 gives 20,
        // which the next line then clamps to 18.
        double result = Q_VALUE_BASIC.multiply(BigDecimal.valueOf(Math.log10(-1 * normsinvBer))).doubleValue();

        return result > Q_VALUE_MAX ? Q_VALUE_MAX : Math.max(Q_VALUE_MIN, result);

    }

    @Override
    public Double call(Double ber) {

        // A null ratio returns SQL null instead of a score.
        return Optional.ofNullable(ber).map(QValueUtil::getQValue).orElse(null);

    }

}
