/*
 * Flags a jitter, returning 1 when the newest point of a metric series rises above a threshold
 * built from its recent history. detectMutation sorts and fills the values by time, and
 * AlgorithmValidateUtil.checkCurrentValue can end the check early with any result other than 255.
 * Invalid entries are then filled and the last point is tested against the recent mean and
 * deviation. The test reads the standard-deviation multiple and the absolute margin from paras at
 * indexes 4 and 5.
 */
package com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms;

import com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms.stl.AlgorithmForCycleAbnormalUtils;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 抖动算法
 */
public final class AlgorithmForMutationUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(AlgorithmForMutationUtils.class);

    /**
     * private constructor
     */
    private AlgorithmForMutationUtils() {
    }

    /**
     * 抖动算法入口方法
     *
     * @param values 指标值
     * @param times 指标时间
     * @param paras 算法参数
     * @return int 1:抖动
     */
    public static int detectMutation(List<Double> values, List<Long> times, List<Double> paras) {
        if (AlgorithmValidateUtil.checkIfInputParaIsEmpty(values, times, paras)) {
            LOGGER.error("cheackIfInputParaIsEmpty");
            return 0;
        }

        List<Double> sortedValues = AlgorithmUtil.sortAndFillValues(values, times, true);

        // 255 signals that the current value needs the full check, and any other code is returned
        // unchanged as the result.
        int currentValue = AlgorithmValidateUtil.checkCurrentValue(sortedValues, paras);

        if (currentValue != 255) {
            LOGGER.error("currentValue is not NORMAL_DATA_PARAS");
            return currentValue;
        }

        List<Double> filledEmptyValues = AlgorithmUtil.fillInvalidValues(sortedValues);
        if (CollectionUtils.isEmpty(filledEmptyValues)) {
            LOGGER.error("fillInvalidValues");
            return 0;
        }

        return detectAperiodicMutation(filledEmptyValues, paras);
    }

    /**
     * 检测是否抖动
     *
     * @param values 指标值
     * @param paras 算法参数
     * @return int 1:抖动
     */
    private static int detectAperiodicMutation(List<Double> values, List<Double> paras) {
        if (CollectionUtils.isEmpty(values) || CollectionUtils.isEmpty(paras)) {
            return 0;
        }
        // paras must hold at least six entries, or get throws IndexOutOfBoundsException.
        return calcMutation(values, paras.get(4), paras.get(5));
    }

    /**
     * 计算抖动
     *
     * @param values 指标值
     * @param nSig 标准差倍数
     * @param threshold 高于均值的绝对阈值
     * @return int 1:抖动
     */
    private static int calcMutation(List<Double> values, double nSig, double threshold) {
        // Series shorter than 24 points are never flagged.
        if (CollectionUtils.isEmpty(values) || values.size() < 24) {
            return 0;
        }
        // only the most recent 288 points are evaluated
        List<Double> roundValues = values;
        if (values.size() > 288) {
            roundValues = values.subList(values.size() - 288, values.size());
        }
        double currentValue = roundValues.get(roundValues.size() - 1);

        // The mean and deviation are computed, removeAbnormalLargeVal is applied with them, and
        // both are computed again on the result.
        double[] meanAndStd = AlgorithmForCycleAbnormalUtils.calcMeanAndStd(roundValues, false);
        AlgorithmForCycleAbnormalUtils.removeAbnormalLargeVal(roundValues, meanAndStd);
        meanAndStd = AlgorithmForCycleAbnormalUtils.calcMeanAndStd(roundValues, false);

        double sigmaThreshold = meanAndStd[0] + nSig * meanAndStd[1];
        // The current value must exceed the larger of the sigma bound and the mean plus the
        // absolute margin: with mean 10, std 2 and nSig 3 the sigma bound is 16, and threshold 5
        // gives 15, so 17 returns 1 and 16 returns 0.
        double maxThreshold = Math.max(sigmaThreshold, (threshold + meanAndStd[0]));

        if (currentValue > maxThreshold) {
            return 1;
        }
        return 0;
    }
}
