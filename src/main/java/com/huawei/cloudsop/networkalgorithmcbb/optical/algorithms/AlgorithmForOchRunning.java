/*
 * Computes an optical-channel health score and its input features from one flat parameter list.
 * The list is laid out as n, then n category weights, midRank, two healthRange bounds, and finally
 * the feature parameters. getHealthScore splits off the weights and scoring values and hands them
 * to AlgorithmForScore.calcOchHealthScore. calcFeatures reads the part starting at index n + 4 to
 * drive the AlgorithmForFeatures extractors and returns the named features only when every one is
 * present. calcFecAfter picks the post-FEC value with the latest timestamp, and getTrainingParas
 * parses a delimited string into groups of seven weights keyed by the same feature names.
 */
package com.huawei.cloudsop.networkalgorithmcbb.optical.algorithms;

import com.huawei.cloudsop.networkalgorithmcbb.common.CommonAlgorithm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * OCH类型在线检测职责
 *
 */
public final class AlgorithmForOchRunning {

    /**
     * Number of weights in one training group, matching the seven features that calcFeatures
     * produces.
     */
    private static final int FEATURE_NUM = 7;

    private AlgorithmForOchRunning() {
    }

    /**
     * 计算OCH健康度
     *
     * @param fecAfter            fec后指标值
     * @param manualParas         人工处理的参数列表，对应AlgorithmParams里的参数
     * @param categoryProbability 各类别概率
     * @return 健康度
     */
    public static Double getHealthScore(Double fecAfter, List<Double> manualParas,
                                        Map<String, Double> categoryProbability) {
        /*
         * 拆分出manualParas里对应的参数:第一个参数为类别数n，例如:
         * [3,0.4998,0.016,3.9082,0.8456,5.6476,0.4805,0.5368,0.0322,0.9889,0.48,22]
         * 随后n个参数为各类别权重；其后一个参数对应的是排序系数midRank；再后两个参数对应的是健康度得分范围healthRange
         */
        //提取类别数
        int n = manualParas.get(0).intValue();
        //提取系数midRank
        Double midRank = manualParas.get(n + 1);
        //提取healthRange
        Double[] healthRange = {manualParas.get(n + 2), manualParas.get(n + 3)};
        //根据输入的类别数n进行切割获取权重列表
        Map<String, Double> weights = getWeights(manualParas, n);
        //获取OCH健康度
        return AlgorithmForScore.calcOchHealthScore(fecAfter, midRank, healthRange,
                categoryProbability, weights);
    }

    // 根据传入的n然后切分manualParas
    private static Map<String, Double> getWeights(List<Double> manualParas, int n) {
        //产生相应的键值
        Map<String, Double> weights = new HashMap<String, Double>();
        // List positions 1..n become weights keyed "0" to "n − 1". In the documented example n =
        // 3, giving "0"→0.4998, "1"→0.016 and "2"→3.9082.
        for (int i = 1; i <= n; i++) {
            weights.put(String.valueOf(i - 1), manualParas.get(i));
        }
        return weights;
    }

    /**
     * 计算fecAfter
     *
     * @param fecAftList fec后序列数据
     * @param timeList   fec后时间序列
     * @return fecAfter
     */
    public static Double calcFecAfter(List<Double> fecAftList, List<Long> timeList) {
        if ((null == fecAftList) || (fecAftList.isEmpty()) || (null == timeList) || (timeList.isEmpty())) {
            return null;
        }
        // Values and timestamps are paired by index, so lists of unequal length are rejected.
        if (fecAftList.size() != timeList.size()) {
            return null;
        }
        // Keying by timestamp sorts the pairs, so the value at the latest time is returned
        // whatever the list order. For example, times [30, 10, 20] with values [a, b, c] give a.
        // With duplicate timestamps, the later pair in the list wins.
        TreeMap<Long, Double> map = new TreeMap<Long, Double>();
        for (int i = 0; i < fecAftList.size(); i++) {
            map.put(timeList.get(i), fecAftList.get(i));
        }
        //取时间最大的fec后的值
        return map.lastEntry().getValue();
    }

    /**
     * 计算OCH特征
     *
     * @param fecList         fec前序列数据，例如纠前误码率、纠正类型
     * @param lightList       光功率序列数据: 输入光功率值
     * @param timeList        时间序列数据，例如15分钟的时间序列
     * @param manualParams    人工处理的参数列表
     *                        [3, 0.4998, 0.016, 3.9082, 0.8456, 5.6476, 0.4805, 0.5368, 0.0322, 0.9889,0.48,22]
     * @param expertThreshold 专家法的门限值
     * @return 特征列表: “devAve”, “devMin”, “trendValue”, “trendValueShort”, “thrAve”, “thrMin”, “faultTime”
     */
    public static Map<String, Double> calcFeatures(List<Double> fecList, List<Double> lightList,
                                                   List<Long> timeList, List<Double> manualParams,
                                                   Double expertThreshold) {
        Map<String, Double> features = new HashMap<String, Double>();
        //State Scoring Params(状态评分参数起始索引)
        int scoreParasLength = manualParams.get(0).intValue() + 4;
        // The feature parameters start after the n weights, midRank and the two healthRange
        // bounds, at index n + 4. In params, [0] is the n-sigma factor, [1] the smoothing factor,
        // [2] the long round, [3] the short round, [5] the light-power threshold and [6] the
        // minimum series length.
        List<Double> params = manualParams.subList(scoreParasLength, manualParams.size());
        //用于抑制对特征数据长度不足的请求
        int effectiveLength = params.get(6).intValue();
        //波动法特征，基线采用n sigma参数
        features.put("devAve", AlgorithmForFeatures.calcFluctuationFeatureAve(fecList,
                params.get(0), effectiveLength));
        features.put("devMin", AlgorithmForFeatures.calcFluctuationFeatureMin(fecList,
                params.get(0), effectiveLength));
        //时间序列趋势(长周期)
        Double trendValue = AlgorithmForFeatures.calcTrendFeature(fecList, timeList,
                params.get(1), params.get(2), effectiveLength);
        //时间序列趋势（短周期）
        Double trendValueShort = AlgorithmForFeatures.calcTrendFeatureShort(fecList, timeList,
                params.get(1), params.get(3), effectiveLength);
        // Both slopes are multiplied by the short round params[3]. A null slope stays null, so the
        // final check rejects the whole result.
        features.put("trendValue", null == trendValue ? null : trendValue * params.get(3));
        features.put("trendValueShort", null == trendValueShort ? null : trendValueShort * params.get(3));
        //门限参数feature
        features.put("thrAve", AlgorithmForFeatures.calcExpertFeatureAve(
                CommonAlgorithm.getSortedRoundValues(fecList, timeList, params.get(3).intValue()),
                expertThreshold, effectiveLength));
        // Both expert features use the series returned by CommonAlgorithm.getSortedRoundValues for
        // the short round truncated to an int, not the raw fecList.
        features.put("thrMin", AlgorithmForFeatures.calcExpertFeatureMin(
                CommonAlgorithm.getSortedRoundValues(fecList, timeList, params.get(3).intValue()),
                expertThreshold, effectiveLength));
        // faultTime counts the light-power samples at or below the threshold params[5].
        features.put("faultTime", AlgorithmForFeatures.calcInterruptFeature(lightList,
                params.get(5), effectiveLength));
        //特征数值校验
        for (Map.Entry<String, Double> entry : features.entrySet()) {
            // A single missing feature, such as one caused by a series shorter than params[6],
            // makes the method return null instead of a partial map.
            if (null == entry.getValue()) {
                return null;
            }
        }
        return features;
    }

    /**
     * trainingParas为空或者错误情况下返回null
     *
     * @param trainingParas 训练参数列表，数据为浮点数值，数据之间通过splitRex所传递的分隔符区分
     * @param splitRex      分割符号
     * @param num           训练参数组个数
     * @return trainingMap(训练参数)
     */
    public static Map<String, Map<String, Double>> getTrainingParas(String trainingParas, String splitRex, int num) {
        //划分指标参数
        if (StringUtils.isBlank(trainingParas) || StringUtils.isBlank(splitRex)
                || "-".equals(splitRex) || ".".equals(splitRex)) {
            // String.split treats the separator as a regular expression, so "." would match every
            // character and leave no tokens, and "-" would split negative numbers apart.
            return null;
        }
        String[] paramArr = trainingParas.split(splitRex);
        if (paramArr.length == 0) {
            return null;
        }
        // The token count must be exactly seven per group, so num = 2 needs 14 values.
        if (paramArr.length != num * FEATURE_NUM) {
            return null;
        }
        //转换为浮点数值
        List<Double> paramList = new ArrayList<Double>();
        for (String paramText : paramArr) {
            try {
                paramList.add(Double.parseDouble(paramText));
            } catch (NumberFormatException e) {
                // One unparsable token rejects the whole string.
                return null;
            }
        }
        //分开参数条目
        return buildParamMap(num, paramList);
    }

    private static Map<String, Map<String, Double>> buildParamMap(int num, List<Double> paramList) {
        Map<String, Map<String, Double>> paramMap = new HashMap<String, Map<String, Double>>();
        for (int i = 0; i < num; i++) {
            // Group i is the sublist from index 7i to 7i + 7 and is stored under key "i". For
            // example, "1,2,3,4,5,6,7" with "," and num 1 gives {"0": {trendValue 1, …, faultTime
            // 7}}.
            List<Double> group = paramList.subList(i * FEATURE_NUM, i * FEATURE_NUM + FEATURE_NUM);
            paramMap.put(String.valueOf(i), convertTrainingWeight(group));
        }
        return paramMap;
    }

    // 组装权重参数，返回映射数据
    private static Map<String, Double> convertTrainingWeight(List<Double> params) {
        // Never null when called from buildParamMap, which always passes seven values.
        if (null == params || params.size() != FEATURE_NUM) {
            return null;
        }
        Map<String, Double> weightMap = new HashMap<String, Double>();
        // The expected order is trendValue, trendValueShort, devAve, devMin, thrAve, thrMin,
        // faultTime. This differs from the order listed for calcFeatures, and the input string
        // must follow it.
        weightMap.put("trendValue", params.get(0));
        weightMap.put("trendValueShort", params.get(1));
        weightMap.put("devAve", params.get(2));
        weightMap.put("devMin", params.get(3));
        weightMap.put("thrAve", params.get(4));
        weightMap.put("thrMin", params.get(5));
        weightMap.put("faultTime", params.get(6));
        return weightMap;
    }

}
