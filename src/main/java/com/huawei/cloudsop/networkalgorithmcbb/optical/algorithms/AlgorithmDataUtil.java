/*
 * Static helpers for scoring weighted per-category probabilities. validateHealthParams screens the
 * inputs, normalizedProbability rescales the probability map in place, and calcRankScore folds the
 * probabilities and weights into a weighted sum. calcCheck is a separate length gate applied
 * before feature extraction.
 */
package com.huawei.cloudsop.networkalgorithmcbb.optical.algorithms;

import java.util.List;
import java.util.Map;

/**
 * 算法工具类
 *
 */
public final class AlgorithmDataUtil {

    private AlgorithmDataUtil() {
    }

    // 计算得分
    public static Double calcRankScore(Map<String, Double> categoryProbability,
                                       Map<String, Double> weights) {
        Double score = 0.0;
        for (Map.Entry<String, Double> entry : categoryProbability.entrySet()) {
            Double weight = weights.get(entry.getKey());
            // A single category with no weight throws away the partial sum and yields 0.0, so the
            // key sets must match. For example, probabilities {a:0.2, b:0.8} with weights {a:1,
            // b:2} give 0.2 + 1.6 = 1.8, but if b is missing from the weights the result is 0.0.
            if (null == weight) {
                return 0.0;
            }
            score += entry.getValue() * weight;
        }
        return score;
    }

    // 各类别概率归一化
    public static void normalizedProbability(Map<String, Double> categoryProbability) {
        Double sum = 0.0;
        for (Map.Entry<String, Double> entry : categoryProbability.entrySet()) {
            sum += entry.getValue();
        }
        // Values are rewritten in place through the entry views. A zero sum is left alone so there
        // is no division by zero, and a sum of exactly 1 needs no change. For example, {a:2, b:6}
        // has sum 8 and becomes {a:0.25, b:0.75}.
        if (sum != 1 && sum != 0) {
            for (Map.Entry<String, Double> entry : categoryProbability.entrySet()) {
                entry.setValue(entry.getValue() / sum);
            }
        }
    }

    // 机器学习算法输入类别概率合法性校验
    public static boolean validateHealthParams(Double fecAfter, Double midRank, Double[] healthRange,
                                     Map<String, Double> categoryProbability,
                                     Map<String, Double> weights) {
        if (null == fecAfter || null == midRank || null == healthRange || null == categoryProbability|| null == weights) {
            return false;
        }
        if (healthRange.length == 0) {
            return false;
        }
        // Only the sizes are compared, not the keys, so mismatched key sets pass here and later
        // produce a 0.0 score in calcRankScore.
        if (categoryProbability.isEmpty() || categoryProbability.size() != weights.size()) {
            return false;
        }
        if (!hasNoNullValue(categoryProbability)) {
            return false;
        }
        if (!hasNoNullValue(weights)) {
            return false;
        }

        return true;
    }

    private static boolean hasNoNullValue(Map<String, Double> map) {
        for (Map.Entry<String, Double> entry : map.entrySet()) {
            if (null == entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 基线计算校验
     *
     * @param fecList         输入序列
     * @param n               计算基线所需的sigma规则参数
     * @param effectiveLength 有效数据长度
     * @return 输入有效且达到有效数据长度时返回true
     */
    public static boolean calcCheck(List<Double> fecList, Double n, int effectiveLength) {
        if (null == fecList || fecList.isEmpty() || null == n) {
            return false;
        }
        // n only has to be non-null; its value is never examined here.
        return fecList.size() >= effectiveLength;
    }

}
