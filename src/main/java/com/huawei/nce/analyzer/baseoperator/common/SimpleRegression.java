package com.huawei.nce.analyzer.baseoperator.common;

import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import java.io.Serializable;

/**
 * Linear regression.
 */
public class SimpleRegression implements Serializable, Constant {
    private static final long serialVersionUID = -7859109271887514405L;

    /**
     * A sum of squared x deviations below this magnitude is treated as zero, so the slope is never
     * divided by it.
     */
    private static final double MIN_SUM_OF_SQUARED_X_DEVIATIONS = 5e-323;

    /** sum of independent variables. */
    private double sumOfIndependentVariables = 0D;

    /** sum of dependent variables. */
    private double sumOfDependentVariables = 0D;

    /** sum of squared x deviations. */
    private double sumOfSquaredXDeviations;

    /** sum of products of x and y deviations. */
    private double sumOfXYDeviations;

    /** observation number. */
    private long observations;

    /** mean of independentVariables. */
    private double meanOfIndependentVariables;

    /** mean of dependentVariables. */
    private double meanOfDependentVariables;

    /**
     * Constructor.
     */
    public SimpleRegression() {
        sumOfSquaredXDeviations = 0D;
        sumOfXYDeviations = 0D;
        observations = 0;
        meanOfIndependentVariables = 0d;
        meanOfDependentVariables = 0d;
    }

    /**
     * Add data.
     *
     * @param independentVariableAtX
     *            independent Variable At X
     * @param dependentVariableAtY
     *            dependent Variable At Y
     */
    public void addData(double independentVariableAtX, double dependentVariableAtY) {
        // The first point only seeds the means; both deviation sums stay zero until a second point
        // arrives.
        if (0 == observations) {
            meanOfIndependentVariables = independentVariableAtX;
            meanOfDependentVariables = dependentVariableAtY;
        } else {
            double distanceFromX = independentVariableAtX - meanOfIndependentVariables;
            double distanceFromY = dependentVariableAtY - meanOfDependentVariables;

            // Order matters: the sums use the old means and the count before it is incremented,
            // and only then are the means moved. Example: (1,2) then (3,6) gives dx=2 and dy=4
            // with n=1, so sumX += 2 and sumXY += 4, and the slope is 2.
            sumOfSquaredXDeviations += (distanceFromX * distanceFromX * observations) / (observations + 1D);
            sumOfXYDeviations += (distanceFromX * distanceFromY * observations) / (observations + 1D);

            meanOfIndependentVariables += distanceFromX / (observations + 1D);
            meanOfDependentVariables += distanceFromY / (observations + 1D);
        }
        sumOfIndependentVariables += independentVariableAtX;
        sumOfDependentVariables += dependentVariableAtY;
        observations++;
    }

    /**
     * Return dependent variable predicted with independent variable. function: Y=A0+A1*X
     *
     * @param futureTime
     *            future TIME
     * @return predicted value
     */
    public double predict(double futureTime) {
        double predictedValue = ERROR_VALUE;
        double b1 = getSlope();

        // A slope at or below ERROR_VALUE is taken as failure, and the error value is returned
        // instead of a prediction.
        if (CommonMethod.isDoubleDataEffective(b1)) {
            predictedValue = this.getIntercept(b1) + (b1 * futureTime);
        }
        return predictedValue;
    }

    /**
     * Get slope a1.
     * function:  A1=(∑XY-∑X∑Y/n)/(∑X2-∑X*∑X/n)
     *
     * @return slope
     */
    private double getSlope() {
        // At least two points are needed for a slope.
        if (observations < 2) {
            return ERROR_VALUE;
        }

        // All x values being equal leaves this sum near zero.
        if (Math.abs(sumOfSquaredXDeviations) < MIN_SUM_OF_SQUARED_X_DEVIATIONS) {
            return ERROR_VALUE;
        }

        return sumOfXYDeviations / sumOfSquaredXDeviations;
    }

    /**
     * Return the intercept for the given slope.
     * function: A0=Yavg-A1*Xavg
     *
     * @param slope given
     * @return intercept of data
     */
    private double getIntercept(double slope) {
        if (observations != 0) {
            // Equal to meanY - slope * meanX, computed from the raw sums. For the example above,
            // (8 - 2 * 4) / 2 = 0.
            return (sumOfDependentVariables - (slope * sumOfIndependentVariables)) / observations;
        }
        return ERROR_VALUE;
    }

    /**
     * Predict times, which w.r.t the target time data.
     * function: Y=A0+A1X
     *
     * @param predictedValue target value
     * @return time predicted
     */
    public double predictTime(double predictedValue) {
        double futureTime = ERROR_VALUE;
        double b1 = getSlope();
        // A zero slope is excluded because the time is found by dividing by it.
        if (0 != Double.compare(b1, 0) && CommonMethod.isDoubleDataEffective(b1)) {
            double intercept = this.getIntercept(b1);
            futureTime = (predictedValue - intercept) / b1;
        }
        return futureTime;
    }
}
