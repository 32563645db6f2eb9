/*
 * Decides whether the newest point of a periodic series is an abnormal drop, returning 1 for a
 * drop and 0 otherwise. cycleStreamException runs three gates in order: a quick check against the
 * previous point, a check against points at the same phase of earlier cycles (calTDisThres, whose
 * 255 means undecided, go on), and a residual check against a centered moving average
 * (calDropByGaussDis). calcMeanAndStd and removeAbnormalLargeVal are shared by the gates and both
 * change the list passed to them in place.
 */
package com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms.stl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sparkutil周期策略突发升弹离断崖突发降弹判断使用
 */
public final class AlgorithmForCycleAbnormalUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(AlgorithmForCycleAbnormalUtils.class);

    private AlgorithmForCycleAbnormalUtils() {
    }

    /**
     * Multipliers read by calDownLimit at index list size minus one; the 21 entries cover every
     * size below 22 that calTDisThres sends there, and index 0 is never read because a one-element
     * list returns early.
     */
    private static final double[] TSCORE99
            =
            {31.8207, 6.9646, 4.5407, 3.7469, 3.3649, 3.1427, 2.998, 2.8965, 2.8214, 2.7638, 2.7181, 2.681, 2.6503, 2.6245,
                    2.6025,
                    2.5835, 2.5669, 2.5524, 2.5395, 2.528, 2.518};


    /**
     * Gives the same result as cycleStreamException for the same arguments; it only delegates.
     */
    public static int cycleLessSmoStreamException(List<Double> values, int frequency, int rollWindow) {
        return cycleStreamException(values, frequency, rollWindow);
    }

    /**
     * Needs at least two values, and at least frequency + 12 values if the last gate is reached.
     */
    public static int cycleStreamException(List<Double> values, int frequency, int rollWindow) {
        int valSize = values.size();
        double lastVal = values.get(valSize - 1);
        double penultVal = values.get(valSize - 2);
        // The quick gate passes any point above the previous one minus 30% of it, with a floor of
        // 0.01 on the allowed drop: previous 100 gives threshold 70, so 75 returns 0 at once;
        // previous 0.02 gives 0.006, below the floor, so the threshold is 0.02 - 0.01 = 0.01.
        double minDropThres = penultVal * 0.3;
        double maxPre = ((minDropThres - 0.01) > 0) ? minDropThres : 0.01;
        double downThres = penultVal - maxPre;
        if (lastVal > downThres) {
            return 0;
        }
        // 255 means both of calTDisThres's thresholds were crossed; any other value is final.
        int resultByTDis = calTDisThres(values, frequency, valSize, lastVal);
        if (resultByTDis != 255) {
            return resultByTDis;
        }
        return calDropByGaussDis(values, frequency, valSize, lastVal);
    }

    /**
     * The list fed to the 25-point average holds the last frequency points, 12 points before them
     * and 12 extrapolated points after the end, so it yields exactly frequency averages, each
     * centered on one of the last frequency points; frequency 288 gives 312 inputs and 312 - 25 +
     * 1 = 288 averages.
     */
    private static int calDropByGaussDis(List<Double> values, int frequency, int valSize, double lastVal) {
        int window = 25;
        List<Double> rightData = CommonUtils.getRightMovAveDataList(values, window);
        int beginExList = valSize - frequency - window / 2;
        List<Double> dataListEx = new ArrayList<>(values.subList(beginExList, valSize));
        dataListEx.addAll(rightData);
        List<Double> average = new ArrayList<>(dataListEx.size());
        CommonUtils.simpleMovingAverage(dataListEx, window, average);
        List<Double> subDataList = values.subList(valSize - frequency, valSize);
        List<Double> resIdDataList = new ArrayList<>(dataListEx.size());
        // Residual i is point valSize - frequency + i minus its centered average.
        for (int i = 0; i < frequency; i++) {
            double data = subDataList.get(i) - average.get(i);
            resIdDataList.add(data);
        }
        double[] meanAndStd = calcMeanAndStd(resIdDataList, false);
        // Stats are recomputed after values beyond 10 sigma are replaced by the mean, so a few
        // spikes do not inflate the std used in the 3-sigma bound.
        removeAbnormalLargeVal(resIdDataList, meanAndStd);
        meanAndStd = calcMeanAndStd(resIdDataList, false);
        // The bound is the centered average at the last point, shifted by the mean residual, minus
        // three residual standard deviations; the point is a drop only at or below it.
        double downThres = average.get(average.size() - 1) + meanAndStd[0] - 3 * meanAndStd[1];
        if (lastVal > downThres) {
            return 0;
        }
        return 1;
    }

    /**
     * For each whole earlier cycle it takes the two points at the newest point's phase: with
     * valSize 10 and frequency 4 it takes indices 5, 6 and 1, 2, then adds lastVal, giving 5
     * values.
     */
    private static int calTDisThres(List<Double> values, int frequency, int valSize, double lastVal) {
        List<Double> valList = new ArrayList<>(1);

        int round = valSize / frequency;
        for (int i = 1; i < round + 1; i++) {
            int freVal = valSize - i * frequency;
            if (freVal - 1 >= 0) {
                valList.add(values.get(freVal - 1));
                valList.add(values.get(freVal));
            }
        }
        valList.add(lastVal);
        double[] meanAndStd = calcMeanAndStd(valList, false);
        double downThres = 0;
        // Fewer than 22 values use mean minus multiplier times standard error; larger lists use 3
        // sigma after clipping 10-sigma values.
        if (valList.size() < 22) {
            downThres = calDownLimit(meanAndStd, valList, TSCORE99);
        } else {
            removeAbnormalLargeVal(valList, meanAndStd);
            meanAndStd = calcMeanAndStd(valList, false);
            downThres = meanAndStd[0] - 3 * meanAndStd[1];
        }
        if (lastVal > downThres) {
            return 0;
        }
        // Below the statistical bound the point still returns 0 unless it is also at or below 70%
        // of the mean, so small dips on a stable series are ignored.
        downThres = meanAndStd[0] * 0.7;
        if (lastVal > downThres) {
            return 0;
        }
        return 255;
    }

    /**
     * Replaces in place each element above mean + 10 std or below mean - 10 std with the mean; the
     * size never changes, and with std 0 nothing is replaced.
     */
    public static void removeAbnormalLargeVal(List<Double> valList, double[] meanAndStd) {
        if (CollectionUtils.isEmpty(valList)) {
            return;
        }
        double abnormalPos10sig = meanAndStd[0] + 10 * meanAndStd[1];
        double abnormalNeg10sig = meanAndStd[0] - 10 * meanAndStd[1];
        for (int i = 0; i < valList.size(); i++) {
            if (valList.get(i)> abnormalPos10sig) {
                valList.set(i, meanAndStd[0]);
            } else if (valList.get(i)<abnormalNeg10sig) {
                valList.set(i, meanAndStd[0]);
            }
        }
    }

    private static double calDownLimit(double[] meanAndStd, List<Double> meanValList, double[] tScore) {
        if (CollectionUtils.isEmpty(meanValList)) {
            return 0.0;
        }
        // A single value is its own bound.
        if (meanValList.size() == 1) {
            return meanValList.get(0);
        }
        double downThres = (meanAndStd[1] / Math.sqrt(meanValList.size())) * tScore[meanValList.size() - 1];
        return meanAndStd[0] - downThres;
    }

    /**
     * Returns {mean, std}, dividing by n - 1 when isTDis is true and by n otherwise. Nulls are
     * removed from the caller's list first, so it must be mutable; an empty list gives {0, 0} with
     * an error log.
     */
    public static double[] calcMeanAndStd(List<Double> values, boolean isTDis) {
        double[] returnValues = new double[]{0, 0};
        if (values.isEmpty()) {
            LOGGER.error("calcMeanAndStd values.isEmpty()");
            return returnValues;
        }
        values.removeAll(Collections.singleton(null));
        if (values.isEmpty()) {
            LOGGER.error("after removeAllNull calcMeanAndStd values.isEmpty()");
            return returnValues;
        }
        for (Double dValue : values) {
            returnValues[0] += dValue;
        }
        returnValues[0] /= values.size();

        double localStd = 0;
        for (Double value : values) {
            localStd += (value - returnValues[0]) * (value - returnValues[0]);
        }
        if (isTDis) {
            int len = values.size() - 1;
            localStd /= len;
        } else {
            localStd /= values.size();
        }
        returnValues[1] = Math.sqrt(localStd);
        return returnValues;
    }
}
