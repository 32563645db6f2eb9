/*
 * Decides whether the newest point of a metric series has dropped sharply, returning 1 for a drop
 * and 0 otherwise. detectMutationDrop sorts and fills the values by their times, requires at least
 * 24 points and fills invalid entries. StreamTypeUtil then classifies the series: the two cycle
 * types go to AlgorithmForCycleAbnormalUtils with 288 and 2, and every other type goes to a
 * two-stage aperiodic check. That check first compares the last value with the previous value and
 * with the recent 24-point spread, and only when both tests flag a drop does it confirm the drop
 * against the spread of step sizes.
 */
package com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms;

import com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms.stl.AlgorithmForCycleAbnormalUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 陡降检测
 */
public final class AlgorithmForMutationDropUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(AlgorithmForMutationDropUtils.class);

    /**
     * private constructor
     */
    private AlgorithmForMutationDropUtils() {
    }

    /**
     * 陡降算法入口方法
     *
     * @param values 指标值
     * @param times 指标时间
     * @param paras 算法参数
     * @return int 1:陡降
     */
    public static int detectMutationDrop(List<Double> values, List<Long> times, List<Double> paras) {
        if (AlgorithmValidateUtil.checkIfInputParaIsEmpty(values, times, paras)) {
            return 0;
        }

        List<Double> sortedValues = AlgorithmUtil.sortAndFillValues(values, times, false);
        // Fewer than 24 sorted points cannot fill the 24-point window used later, so they count as
        // no drop.
        if (CollectionUtils.isEmpty(sortedValues) || sortedValues.size() < 24) {
            return 0;
        }
        List<Double> filledEmptyValues = AlgorithmUtil.fillInvalidValues(sortedValues);
        if (CollectionUtils.isEmpty(filledEmptyValues)) {
            return 0;
        }

        return checkTypeAndReturn(paras, filledEmptyValues);
    }

    private static int checkTypeAndReturn(List<Double> paras, List<Double> filledEmptyValues) {
        StreamType dataType = StreamTypeUtil.checkDataType(filledEmptyValues);
        LOGGER.warn("dataType:{}", dataType);
        // Only the type id is compared, so any type that is neither cycle type falls through to
        // the aperiodic check.
        if (dataType.getStreamTypeId() == StreamType.CYCLE_SMOOTH.getStreamTypeId()) {
            return AlgorithmForCycleAbnormalUtils.cycleStreamException(filledEmptyValues, 288, 2);
        } else if (dataType.getStreamTypeId() == StreamType.CYCLE_LESS_SMOOTH.getStreamTypeId()) {
            return AlgorithmForCycleAbnormalUtils.cycleLessSmoStreamException(filledEmptyValues, 288, 2);
        } else {
            return detectAperiodicMutation(filledEmptyValues, paras);
        }
    }

    /**
     * 检测是否陡降
     *
     * @param values 指标值
     * @param paras 算法参数
     * @return int 1:陡降
     */
    private static int detectAperiodicMutation(List<Double> values, List<Double> paras) {
        // paras is checked for emptiness here but is not read anywhere on the aperiodic path.
        if (CollectionUtils.isEmpty(values) || CollectionUtils.isEmpty(paras)) {
            return 0;
        }
        return calcMutation(values);
    }

    /**
     * 计算陡降
     *
     * @param values 指标值
     * @return int 1:陡降
     */
    private static int calcMutation(List<Double> values) {
        if (CollectionUtils.isEmpty(values)) {
            return 0;
        }
        int valSize = values.size();
        if (valSize < 24) {
            return 0;
        }
        double lastVal = values.get(valSize - 1);
        double penultVal = values.get(valSize - 2);
        int resultByNebor = checkByNebor(values, valSize, lastVal, penultVal);
        // 255 means both neighbour tests flagged a drop and the step-size check must decide, while
        // 0 ends the check early with no drop.
        if (255 != resultByNebor) {
            return resultByNebor;
        }

        return checkByDiff(values, valSize, lastVal, penultVal);
    }

    private static int checkByNebor(List<Double> values, int valSize, double lastVal, double penultVal) {
        // The last value must lie below the previous one by 30% of it, and by never less than
        // 0.01: penultVal 100 gives a threshold of 70, and penultVal 0.02 gives maxPre 0.01 and a
        // threshold of 0.01.
        double dropRange = penultVal * 0.3;
        double maxPre;
        if (dropRange - 0.01 > 0) {
            maxPre = dropRange;
        } else {
            maxPre = 0.01;
        }
        double downThres = penultVal - maxPre;
        if (lastVal > downThres) {
            return 0;
        }
        List<Double> subValueList = values.subList(valSize - 24, valSize);
        double[] meanAndStd = AlgorithmForCycleAbnormalUtils.calcMeanAndStd(subValueList, false);
        AlgorithmForCycleAbnormalUtils.removeAbnormalLargeVal(subValueList, meanAndStd);
        meanAndStd = AlgorithmForCycleAbnormalUtils.calcMeanAndStd(subValueList, false);

        // In the second test, the last value must also be at or below the mean minus three
        // standard deviations of the last 24 points, computed after removeAbnormalLargeVal has
        // been applied to them.
        downThres = meanAndStd[0] - 3 * meanAndStd[1];
        if (lastVal > downThres) {
            return 0;
        }
        return 255;
    }

    private static int checkByDiff(List<Double> values, int valSize, double lastVal, double penultVal) {
        // The window holds at most the last 289 points: valSize 300 gives begin 11 and 288
        // absolute differences, and valSize 100 gives begin 0 and 99 differences.
        int oneDayBefore = valSize - 289;
        int begin = oneDayBefore > 0 ? oneDayBefore : 0;
        List<Double> subValueList = values.subList(begin, valSize);
        List<Double> diffDataList = new ArrayList<>(1);
        for (int i = 1; i < valSize - begin; i++) {
            double diffSig = subValueList.get(i) - subValueList.get(i - 1);
            if (diffSig < 0) {
                diffSig = 0 - diffSig;
            }
            diffDataList.add(diffSig);
        }
        double[] meanAndStd = AlgorithmForCycleAbnormalUtils.calcMeanAndStd(diffDataList, false);
        AlgorithmForCycleAbnormalUtils.removeAbnormalLargeVal(diffDataList, meanAndStd);
        meanAndStd = AlgorithmForCycleAbnormalUtils.calcMeanAndStd(diffDataList, false);
        // The drop is confirmed when the final step down reaches the mean plus three deviations of
        // the absolute steps: with penultVal 50, mean 2 and std 1, downThres is 45, so a lastVal
        // of 45 or lower returns 1.
        double diffUpThres = meanAndStd[0] + 3 * meanAndStd[1];
        double downThres = penultVal - diffUpThres;
        if (lastVal > downThres) {
            return 0;
        }
        return 1;
    }
}
