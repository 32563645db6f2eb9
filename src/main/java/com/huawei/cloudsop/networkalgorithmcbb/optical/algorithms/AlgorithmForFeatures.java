package com.huawei.cloudsop.networkalgorithmcbb.optical.algorithms;

import java.util.List;

/**
 * 从fec前向序列提取不同的特征
 *
 */
public final class AlgorithmForFeatures {

    private AlgorithmForFeatures() {
    }

    /**
     * 提取波动特征 波动均值
     *
     * @param fecList         输入序列
     * @param n               计算基线所需的sigma规则参数
     * @param effectiveLength 有效数据长度
     * @return 特征值，若输入无效或未达有效数据长度，返回null
     */
    public static Double calcFluctuationFeatureAve(List<Double> fecList, Double n, int effectiveLength) {
        // Invalid or too short input gives null, while the scorers themselves return 0.0 for bad
        // input.
        if (AlgorithmDataUtil.calcCheck(fecList, n, effectiveLength)) {
            return AlgorithmForLightPerformance.calcFluctuationAve(fecList, n);
        }
        return null;
    }

    /**
     * 提取波动特征 波动最小值
     *
     * @param fecList         输入序列
     * @param n               计算基线所需的sigma规则参数
     * @param effectiveLength 有效数据长度
     * @return 特征值，若输入无效或未达有效数据长度，返回null
     */
    public static Double calcFluctuationFeatureMin(List<Double> fecList, Double n, int effectiveLength) {
        if (AlgorithmDataUtil.calcCheck(fecList, n, effectiveLength)) {
            return AlgorithmForLightPerformance.calcFluctuationMin(fecList, n);
        }
        return null;
    }

    /**
     * 提取状态趋势特征
     *
     * @param fecList         输入序列
     * @param timeList        输入序列对应的时间
     * @param alpha           计算均线所需的加权系数参数
     * @param round           计算均线所需的采样周期参数
     * @param effectiveLength 有效数据长度
     * @return 特征值，若输入无效或未达有效数据长度，返回null
     */
    public static Double calcTrendFeature(List<Double> fecList, List<Long> timeList, Double alpha, Double round, int effectiveLength) {
        // The two lists need not be the same length; each only has to reach effectiveLength.
        if (null == fecList || fecList.isEmpty() || null == timeList
                || timeList.isEmpty() || null == alpha || null == round) {
            return null;
        }
        if (fecList.size() < effectiveLength || timeList.size() < effectiveLength) {
            return null;
        }
        // round is truncated to an int, e.g. 4.9 becomes 4. A period of 0 makes the moving average
        // span the whole series.
        List<Double> filterValues = AlgorithmForLightPerformance.expWeightedMovingAve(fecList,
                timeList, alpha, round.intValue());
        return AlgorithmForLightPerformance.calcSlope(filterValues);
    }

    /**
     * 提取短期状态趋势特征
     *
     * @param fecList         输入序列
     * @param timeList        输入序列对应的时间
     * @param alpha           计算均线所需的加权系数参数
     * @param shortRound      计算短期均线所需的采样周期参数
     * @param effectiveLength 有效数据长度
     * @return 特征值，若输入无效或未达有效数据长度，返回null
     */
    public static Double calcTrendFeatureShort(List<Double> fecList, List<Long> timeList,
                                               Double alpha, Double shortRound, int effectiveLength) {
        if (null == fecList || fecList.isEmpty() || null == timeList
                || timeList.isEmpty() || null == alpha || null == shortRound) {
            return null;
        }
        if (fecList.size() < effectiveLength || timeList.size() < effectiveLength) {
            return null;
        }
        // Same steps as the long-term trend; only the period parameter differs.
        List<Double> filterValues = AlgorithmForLightPerformance.expWeightedMovingAve(fecList,
                timeList, alpha, shortRound.intValue());
        return AlgorithmForLightPerformance.calcSlope(filterValues);
    }

    /**
     * 提取超门限平均劣化得分
     *
     * @param fecList         输入序列
     * @param expertThreshold 专家法的门限值
     * @param effectiveLength 有效数据长度
     * @return 特征值，若输入无效或未达有效数据长度，返回null
     */
    public static Double calcExpertFeatureAve(List<Double> fecList, Double expertThreshold, int effectiveLength) {
        // The threshold takes the place of the sigma parameter in calcCheck, so it is only checked
        // for null.
        if (AlgorithmDataUtil.calcCheck(fecList, expertThreshold, effectiveLength)) {
            return AlgorithmForLightPerformance.calcExpertScoreAve(fecList, expertThreshold);
        }
        return null;
    }

    /**
     * 提取超门限最小劣化得分
     *
     * @param fecList         输入序列
     * @param expertThreshold 专家法的门限值
     * @param effectiveLength 有效数据长度
     * @return 特征值，若输入无效或未达有效数据长度，返回null
     */
    public static Double calcExpertFeatureMin(List<Double> fecList, Double expertThreshold, int effectiveLength) {
        if (AlgorithmDataUtil.calcCheck(fecList, expertThreshold, effectiveLength)) {
            return AlgorithmForLightPerformance.calcExpertScoreMin(fecList, expertThreshold);
        }
        return null;
    }

    /**
     * 提取时间间断特征
     *
     * @param lightList       输入指标序列
     * @param lightThreshold  最低光功率告警门限
     * @param effectiveLength 有效数据长度
     * @return 特征值，若输入无效或未达有效数据长度，返回null
     */
    public static Double calcInterruptFeature(List<Double> lightList, Double lightThreshold, int effectiveLength) {
        if (null == lightList || lightList.isEmpty() || lightThreshold == null) {
            return null;
        }
        if (lightList.size() < effectiveLength) {
            return null;
        }
        Double interrupt = 0.0;
        // Null readings are skipped and values equal to the threshold count. Example: [-30, -20,
        // null, -25] with threshold -25 gives 2.0.
        for (Double value : lightList) {
            // 光功率不高于门限时，加一
            if (null != value && value <= lightThreshold) {
                interrupt += 1.0;
            }
        }
        // The result is a count of samples, returned as a Double like the other features.
        return interrupt;
    }
}
