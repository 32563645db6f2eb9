/*
 * Provides the numeric steps used by AlgorithmForScore: a softmax over subtype scores, a linear
 * per-subtype score, and piecewise linear maps from a rank score to a health score for optical
 * modules and for amplifier lines. The rank maps first pick a line according to which band of
 * rankRange the score falls in. They then blend the result with one end of the health range,
 * chosen by the error count or by the power reading against its threshold.
 */
package com.huawei.cloudsop.networkalgorithmcbb.optical.algorithms;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CalcForAlgorithmForScore {
    private CalcForAlgorithmForScore() {

    }

    /**
     * 使softmax函数对各子类别计算出的概率之和为1
     *
     * @param categoryProbability  各子类型得分，计算完成后即可修改为子类型形成故障的概率
     */
    public static void calcSoftmax(Map<String, Double> categoryProbability) {
        Double sum = 0.0;
        Double e = Math.E;
        for (Map.Entry<String, Double> entry: categoryProbability.entrySet()) {
            // Each score is raised as a power of e without shifting; for example, scores {0, 0}
            // give a sum of 2, and each probability becomes 0.5.
            sum += Math.pow(e, entry.getValue());
        }

        // The sum is zero only for an empty map, which is then left unchanged.
        if (sum != 0) {
            for (Map.Entry<String, Double> entry: categoryProbability.entrySet()) {
                entry.setValue(Math.pow(e, entry.getValue()) / sum);
            }
        }

    }

    /**
     * 依据子类特征计算得到该类被选中的得分
     *
     * @param weights 各子类型及对应特征系数
     * @param features 不同光模块子类型计算得到的决策特征
     * @return 各光模块子类型的得分
     */
    public static Double calcCategoryScore(Map<String, Double> weights, Map<String, Double> features) {
        // A size mismatch or a feature with no coefficient yields 0.0, which the softmax treats as
        // e^0 = 1, the same as a genuine zero score.
        if (weights.size() != features.size()) {
            return 0.0;
        }

        Double score = 0.0;
        for (Map.Entry<String, Double> entry: features.entrySet()) {
            Double weight = weights.get(entry.getKey());
            if (null == weight) {
                return 0.0;
            } else {
                // The score is the dot product of feature values and their coefficients, matched
                // by key.
                score += entry.getValue() * weight;
            }
        }
        return score;
    }

    /**
        依据排名值计算具体的健康度打分
        input：
            fecAfter（Double）：纠错后误码值
            rankScore（Double）：该器件在同类型中的排名
            rankRange（Double[]）：当前器件类型的正常，预警，故障的排名范围
            healthRange（Double[]）：当前器件类型的健康度范围
        output：
            healthScore（Double）：该器件的实时健康度打分
    */
    public static Double convertRankToHealthOchScore(Double fecAfter, Double rankScore, Double[] rankRange,
                                                     Double[] healthRange)
    {
        Double score = 0.0;
        // A rank below rankRange[0] or above rankRange[2] matches neither band and keeps a base
        // score of 0.0 before blending.
        if (rankScore >= rankRange[0] && rankScore < rankRange[1]) {
            // 获取正常范围内的分数
            score = 100.0 - 4.3478260869565215 * rankScore;
        } else if (rankScore >= rankRange[1] && rankScore <= rankRange[2]) {
            // 获取预警和故障区间内的分数
            score = 159.03225806451613 - 12.903225806451612 * rankScore;
        }

        // 根据纠错后误码值确定评分
        if (fecAfter == 0) {
            // With zero errors after correction the score leans 30% toward the top of the health
            // range; for example, rank 0 gives 100, and with range [0, 100] the result is 0.3*100
            // + 0.7*100 = 100.
            score = 0.3 * healthRange[1] + 0.7 * score;
        } else {
            score = 0.7 * healthRange[0] + 0.3 * score;
        }
        return score;
    }

    /**
        依据排名值计算具体的健康度打分
        input：
            opticalPower（Double）：光功率
            threshold（Double）：光功率门限
            rankScore（Double）：该器件在同类型中的排名
            rankRange（Double[]）：当前器件类型的正常，预警，故障的排名范围
            healthRange（Double[]）：当前器件类型的健康度范围
        output：
            healthScore（Double）：该器件的实时健康度打分
    */
    public static Double convertRankToHealthOtsScore(Double opticalPower, Double threshold, Double rankScore,
                                                     Double[] rankRange, Double[] healthRange)
    {
        Double score = 0.0;
        // If rankRange[1] equals rankRange[0], the first band is empty and every in-range rank
        // uses the second line.
        if (rankScore >= rankRange[0] && rankScore < rankRange[1]) {
            // 获取正常范围内的分数
            score = 100.0 - 3.1578947368421053 * rankScore;
        } else if (rankScore >= rankRange[1] && rankScore <= rankRange[2]) {
            // 获取预警和故障区间内的分数
            score = 830.0 - 80.0 * rankScore;
        }

        // 根据光功率门限确定评分
        if (opticalPower > threshold) {
            // Power above the threshold blends toward the top of the range, otherwise 70% toward
            // the bottom; for example, rank 10 in the upper band gives 830 - 800 = 30, and at or
            // below threshold with range [0, 100] the result is 0 + 0.3*30 = 9.
            score = 0.3 * healthRange[1] + 0.7 * score;
        } else {
            score = 0.7 * healthRange[0] + 0.3 * score;
        }
        return score;
    }

    /**
        获取正常健康度的范围
        input：
            healthRange（Double[]）：该器件的健康度范围
        output：
            result（Double[]）：健康度范围的最小值和最大值，只有一个值时默认为0-100
    */
    public static Double[] getHealthRange(Double[] healthRange) {
        Double[] result = {0.0, 100.0};
        // Any array other than one element is reduced to its min and max, so {80, 20} becomes {20,
        // 80}; an empty array makes Collections.max throw.
        if (healthRange.length != 1) {
            List<Double> healthList = Arrays.asList(healthRange);
            Double maxValue = Collections.max(healthList);
            Double minValue = Collections.min(healthList);
            result[0] = minValue;
            result[1] = maxValue;
        }
        return result;
    }
}
