/*
 * Turns a metric series into degradation scores and trend values. The fluctuation scores rescale
 * every raw value against the mean of the values inside an n-sigma band found by getDataByNsigma.
 * The expert scores rescale against a fixed threshold and the window maximum. expWeightedMovingAve
 * smooths a time-stamped series, and calcSlope fits a least-squares slope to it. The four score
 * methods and calcSlope return 0.0 for null or empty input.
 */
package com.huawei.cloudsop.networkalgorithmcbb.optical.algorithms;

import com.huawei.cloudsop.networkalgorithmcbb.common.CommonAlgorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 根据特征数据计算不同情况下的得分
 *
 */
public final class AlgorithmForLightPerformance {

    private AlgorithmForLightPerformance() {
    }

    // 计算波动法得分的公共部分，返回一个标准化后的序列
    private static List<Double> calcFluctuationCheck(List<Double> values, Double nsigmaParameter) {
        if (null == values || values.isEmpty()) {
            return null;
        }
        //获得n sigma范围内的数据
        List<Double> valuesByNsigma = getDataByNsigma(values, nsigmaParameter);

        // The baseline mean u comes from the filtered values, but every original value, outliers
        // included, is scored below. A u of exactly 1 is nudged by 0.001 so the divisor u − 1 is
        // never zero.
        Double u = CommonAlgorithm.calcMean(valuesByNsigma);
        if (u == 1) {
            u += 0.001;
        }
        List<Double> scores = new ArrayList<Double>();
        for (Double value : values) {
            // 100*(劣化检测指标-1)/(u-1)
            scores.add(100 * (value - 1) / (u - 1));
        }
        return scores;
    }

    /**
     * 通过波动法计算得分（取均值）
     *
     * @param values          输入序列
     * @param nsigmaParameter 设定的n sigma规则参数
     * @return 最终得分
     */
    public static Double calcFluctuationAve(List<Double> values, Double nsigmaParameter) {
        if (calcFluctuationCheck(values, nsigmaParameter) == null) {
            return 0.0;
        }
        return CommonAlgorithm.calcMean(calcFluctuationCheck(values, nsigmaParameter));
    }

    /**
     * 通过波动法计算得分（取最小值）
     *
     * @param values          输入序列
     * @param nsigmaParameter 设定的n sigma规则参数
     * @return 最终得分
     */
    public static Double calcFluctuationMin(List<Double> values, Double nsigmaParameter) {
        if (calcFluctuationCheck(values, nsigmaParameter) == null) {
            return 0.0;
        }
        // The smallest rescaled value is returned without clamping, so unlike the expert scores it
        // can be negative.
        return Collections.min(calcFluctuationCheck(values, nsigmaParameter));
    }

    /**
     * 通过专家法计算得分（取最小值）
     * 最后的得分不能为负数，负数取0
     *
     * @param values          输入序列
     * @param threshold 门限值
     * @return 最终得分
     */
    public static Double calcExpertScoreMin(List<Double> values, Double threshold) {
        if (null == values || values.isEmpty() || threshold == null) {
            return 0.0;
        }
        // 获取时间窗内最大值，如果低于算法常数则直接返回0
        double maxValue = Collections.max(values);

        // When even the window maximum is below the threshold, nothing counts as degraded and the
        // score is 0.0. Otherwise the maximum itself maps to 100.
        if (maxValue < threshold) {
            return 0.0;
        }
        List<Double> scores = new ArrayList<Double>();
        for (Double value : values) {
            // 100*(劣化检测指标-专家值)/(时间窗最大值-专家值)
            scores.add(100 * (value - threshold) / (maxValue - threshold));
        }
        // Scores below zero are clamped to 0. For example, threshold 2 with values [1, 3, 4] gives
        // scores [−50, 50, 100], so the minimum of −50 becomes 0.
        return Math.max(0, Collections.min(scores));
    }

    /**
     * 通过专家法计算得分（取均值）
     *
     * @param values          输入序列
     * @param threshold 门限值
     * @return 最终得分
     */
    public static Double calcExpertScoreAve(List<Double> values, Double threshold) {
        if (null == values || values.isEmpty() || threshold == null) {
            return 0.0;
        }
        // 获取时间窗内最大值，如果低于算法常数则直接返回0
        double maxValue = Collections.max(values);

        if (maxValue < threshold) {
            return 0.0;
        }
        List<Double> scores = new ArrayList<Double>();
        for (Double value : values) {
            // 100*(劣化检测指标-专家值)/(时间窗最大值-专家值)
            scores.add(100 * (value - threshold) / (maxValue - threshold));
        }
        // This uses the same rescaling, averaged before clamping; the example values [1, 3, 4]
        // with threshold 2 average to about 33.3.
        return Math.max(0, CommonAlgorithm.calcMean(scores));
    }

    /**
     * 根据加权因子基于时间的均线法计算光功率wma
     *
     * @param values      输入指标序列
     * @param times       时间序列
     * @param ewmaParameter 加权因子
     * @param timePeriod 时间周期参数
     * @return wma
     */
    public static List<Double> expWeightedMovingAve(List<Double> values, List<Long> times, Double ewmaParameter,
                                                    Integer timePeriod) {
        List<Double> filterValues = new ArrayList<>();
        if (null == values || values.isEmpty() || null == times || times.isEmpty()) {
            return filterValues;
        }
        Integer timeperiod = timePeriod;
        if ((timeperiod == null) || (timeperiod == 0)) {
            timeperiod = values.size();
        }
        Double ewmaP = ewmaParameter;
        // The weighting factor must lie in [0, 1]; null or any value outside that range is
        // replaced by 0.1.
        if ((ewmaP == null) || (ewmaP > 1) || (ewmaP < 0)) {
            ewmaP = 0.1;
        }
        return ExpWMASubForAlgorithm.expWMASub(values, times, timeperiod, ewmaP);
    }

    /**
     * 计算光功率的斜率
     *
     * @param values 输入的wma
     * @return 趋势斜率
     */

    public static Double calcSlope(List<Double> values) {
        if (null == values || values.isEmpty()) {
            return 0.0;
        }
        // The x-axis is the sample position 1..n, so the actual time stamps of the series play no
        // part in the slope.
        List<Double> times = new ArrayList<Double>();
        for (int i = 1; i <= values.size(); i++) {
            times.add(Double.valueOf(i));
        }
        double stdTime = CommonAlgorithm.calcStd(times);
        // A zero spread of positions would make the divisor zero, so 0.0 is returned instead.
        if (stdTime == 0) {
            return 0.0;
        }
        //计算序列平均值
        double meanTime = CommonAlgorithm.calcMean(times);
        //计算除数部分
        double slopeC = stdTime * stdTime * values.size();
        //计算被除数部分
        double slopeA = 0;
        double meanValue = CommonAlgorithm.calcMean(values);

        //按照序号，从1开始
        for (int i = 0; i < values.size(); i++) {
            // This builds the covariance numerator against position i + 1. For example, values 1,
            // 2, 3 with mean 2 and mean position 2 give (−1)(−1) + 0 + 1·1 = 2.
            slopeA += (values.get(i) - meanValue) * (i + 1 - meanTime);
        }
        //斜率为被除数部分/除数部分
        return slopeA / slopeC;
    }

    /**
     * 对当前序列按照n sigma法进行基线检测，获取多倍标准差内的数据
     *
     * @param values          输入序列
     * @param nsigmaParameter 设定的n sigma规则参数
     * @return values 移除非基线检测序列
     */
    public static List<Double> getDataByNsigma(List<Double> values, Double nsigmaParameter) {
        if (null == values || values.isEmpty()) {
            return null;
        }
        // The method works on a copy so that removal leaves the caller's list untouched; a null
        // sigma factor defaults to 3.0.
        List<Double> data = new ArrayList<>(values);
        Double param;
        if (nsigmaParameter != null) {
            param = nsigmaParameter;
        } else {
            param = 3.0;
        }
        //计算上下标的阈值
        Double thresholdUpper = CommonAlgorithm.calcNsigmaThreshold(data, param);
        // Both bounds are computed from the full copy before any removal, and the lower bound is
        // obtained by passing the negated factor.
        Double thresholdLower = CommonAlgorithm.calcNsigmaThreshold(data, -param);
        //iterator方式删除
        for (Iterator<Double> iterator = data.iterator(); iterator.hasNext(); ) {
            Double entry = iterator.next();
            if (entry > thresholdUpper || entry < thresholdLower) {
                // Removal goes through the iterator because removing from the list inside a
                // for-each loop would throw ConcurrentModificationException.
                iterator.remove();
            }
        }

        return data;
    }
}
