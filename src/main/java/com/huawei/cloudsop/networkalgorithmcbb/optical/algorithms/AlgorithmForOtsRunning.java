/*
 * Computes the health score and scoring features for an optical amplifier line from raw power
 * readings, user parameter lists and trained coefficients. calcFeatures turns power, decay and
 * time lists into three named features, getTrainingParas turns a separated coefficient string into
 * per-subtype coefficient maps under keys "0", "1" and so on, and getHealthScore reads subtype
 * weights from the parameter list and hands them to AlgorithmForScore.calcOtsHealthScore. The
 * parameter list is expected in the layout checked by ManualParasParser: the subtype count first,
 * then that many weights, then scoring and feature parameters.
 */
package com.huawei.cloudsop.networkalgorithmcbb.optical.algorithms;

import com.huawei.cloudsop.networkalgorithmcbb.common.CommonAlgorithm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public final class AlgorithmForOtsRunning {
    // 每个子类型对应的特征数量：趋势、短期趋势、阈值最小值
    private static final int FEATURE_NUM = 3;

    private AlgorithmForOtsRunning() {

    }

    /**
     * 依据各子类型的权重和分类概率计算器件的健康度打分
     *
     * @param opticalPower 光功率
     * @param threshold 波长对应的光功率上门限
     * @param manualParas 用户输入的待处理数据、算法超参数以及各子类型对应的线性回归系数
     * @param categoryProbability 各子类型形成故障的概率
     * @return 健康度打分
     */
    public static Double getHealthScore(Double opticalPower, Double threshold, List<Double> manualParas, Map<String, Double> categoryProbability) {
        // Index 0 holds the subtype count n, and indices 1..n hold its weights, so the list needs
        // the scoring entries after those for calcOtsHealthScore to read.
        int n = manualParas.get(0).intValue();
        Map<String, Double> weights = getWeights(manualParas, n);
        return AlgorithmForScore.calcOtsHealthScore(opticalPower, threshold, manualParas, categoryProbability, weights);
    }

    /**
     * 从超参数中获取各子类型的权重
     *
     * @param manualParas 用户输入的待处理数据、算法超参数以及各子类型对应的线性回归系数
     * @param n 子类型数量
     * @return 各子类型的权重
     */
    private static Map<String, Double> getWeights(List<Double> manualParas, int n) {
        Map<String, Double> weights = new HashMap<>();
        for (int i = 1; i <= n; i++) {
            // Weights are keyed "0".."n-1", the same string keys buildParamMap gives each subtype;
            // for n=3, entries 1, 2 and 3 become keys "0", "1" and "2".
            weights.put(String.valueOf(i - 1), manualParas.get(i));
        }
        return weights;
    }

    /**
     * 计算最近时刻的光功率
     *
     * @param values 光功率列表
     * @param timeList 时间列表
     * @return Double 最新时刻的光功率
     */
    public static Double calcLatestOpticalPower(List<Double> values, List<Long> timeList) {
        if (null == values || values.isEmpty() || null == timeList || timeList.isEmpty()) {
            return null;
        }

        if (values.size() != timeList.size()) {
            return null;
        }

        // The TreeMap orders readings by timestamp, so list order does not matter; when two
        // readings share a timestamp, the one later in the list overwrites the earlier one.
        TreeMap<Long, Double> map = new TreeMap<>();

        for (int i = 0; i < values.size(); i++) {
            map.put(timeList.get(i), values.get(i));
        }

        // The entry with the largest timestamp is the latest reading; the map is non-empty here
        // because both lists were checked to be non-empty and of equal size.
        return map.lastEntry().getValue();
    }

    /**
     * 计算特征
     *
     * @param opticalPowerList 光功率列表
     * @param opticalDecayList 光衰减
     * @param timeList 时间列表
     * @param manualParams 超参数
     * @return Map<String, Double> 特征列表
     */
    public static Map<String, Double> calcFeatures(List<Double> opticalPowerList, List<Double> opticalDecayList,
                                                   List<Long> timeList, List<Double> manualParams) {
        Map<String, Double> features = new HashMap<>();

        // 跳过权重部分，取出特征计算所需的参数
        int scoreParasLength = manualParams.get(0).intValue() + 4;
        // The feature parameters start after the count, the n weights, the medium rank and the two
        // health bounds; with n=2 they start at index 6, and params[1], params[2], params[3],
        // params[4] and params[6] are read from there.
        List<Double> params = manualParams.subList(scoreParasLength, manualParams.size());

        Double expertThreshold = params.get(4);
        int effectiveLength = params.get(6).intValue();

        // 计算趋势特征
        Double trendValue =
                AlgorithmForFeatures.calcTrendFeature(opticalDecayList, timeList, params.get(1), params.get(2),
                        effectiveLength);
        // 计算短期趋势特征
        Double trendValueShort =
                AlgorithmForFeatures.calcTrendFeatureShort(opticalDecayList, timeList, params.get(1), params.get(3),
                        effectiveLength);
        // Both trend features are multiplied by params[3], and a null trend stays null so that the
        // check below can reject it.
        features.put("trendValue",
                (null == trendValue) ? null : (trendValue * params.get(3)));
        features.put("trendValueShort",
                (null == trendValueShort) ? null : (trendValueShort * params.get(3)));
        features.put("thrMin", AlgorithmForFeatures.calcExpertFeatureMin(
                CommonAlgorithm.getSortedRoundValues(opticalPowerList, timeList, params.get(3).intValue()),
                expertThreshold, effectiveLength));

        // If any one feature could not be computed, the whole feature set is null, so callers
        // never score from a partial map.
        for (Map.Entry<String, Double> entry: features.entrySet()) {
            if (null == entry.getValue()) {
                return null;
            }
        }
        return features;
    }

    /**
     * 解析训练参数，得到各子类型对应的特征系数
     *
     * @param trainingParas 训练参数
     * @param splitRex 分隔符
     * @param num 类别数量
     * @return Map<String, Map<String, Double>> 各子类型的权重(<子类型, <特征类别，权重>>)
     */
    public static Map<String, Map<String, Double>> getTrainingParas(String trainingParas, String splitRex, int num) {
        // A "." separator, read as a regex, matches every character and would leave no tokens, and
        // a "-" separator would split the sign off negative coefficients.
        if (StringUtils.isBlank(trainingParas) || StringUtils.isBlank(splitRex) || "-".equals(splitRex) || ".".equals(
                splitRex)) {
            return null;
        }

        // 按分隔符对训练参数进行拆分
        String[] paramArr = trainingParas.split(splitRex);
        if (paramArr.length == 0) {
            return null;
        }

        // Each subtype needs one coefficient for each of the FEATURE_NUM features; with num=2
        // exactly six numbers are accepted.
        if (paramArr.length != FEATURE_NUM * num) {
            return null;
        }

        // 检验每个参数是否合法
        List<Double> paramList = new ArrayList<>();
        for (String paramText : paramArr) {
            try {
                paramList.add(Double.parseDouble(paramText));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        return buildParamMap(num, paramList);
    }

    private static Map<String, Map<String, Double>> buildParamMap(int num, List<Double> paramList) {
        Map<String, Map<String, Double>> paramMap = new HashMap<>();
        for (int i = 0; i < num; i++) {
            // Subtype i takes the slice [3i, 3i+3), so with six values subtype "1" gets entries 3,
            // 4 and 5.
            paramMap.put(String.valueOf(i),
                    convertTrainingWeight(paramList.subList(i * FEATURE_NUM, i * FEATURE_NUM + FEATURE_NUM)));
        }
        return paramMap;
    }

    /**
     * 处理参数列表，转为对应子类型特征系数的哈希表
     *
     * @param params 参数列表
     * @return Map<String, Double>  各子类型对应的特征系数
     */
    private static Map<String, Double> convertTrainingWeight(List<Double> params) {
        if (null == params || params.size() != FEATURE_NUM) {
            return null;
        }

        // These keys must match the feature names produced by calcFeatures, because
        // calcCategoryScore looks up each feature's coefficient by name.
        Map<String, Double> weightMap = new HashMap<>();
        weightMap.put("trendValue", params.get(0));
        weightMap.put("trendValueShort", params.get(1));
        weightMap.put("thrMin", params.get(2));

        return weightMap;
    }
}
