/*
 * Turns features and weights into subtype probabilities and a device health score.
 * calcCategoryProbability scores each subtype linearly and passes the scores through a softmax.
 * The two health score methods validate their inputs, normalise the probabilities and get a rank
 * score from them. They then map that rank into a score through rank bands taken from the weight
 * range and through the health range; each step is delegated to AlgorithmDataUtil or
 * CalcForAlgorithmForScore.
 */
package com.huawei.cloudsop.networkalgorithmcbb.optical.algorithms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AlgorithmForScore {
    private AlgorithmForScore() {

    }

    /**
        依据各子类别特征计算各器件的子类别概率
        input：
            features（Map<String, Double>）：器件的特征
            weightsMap（Map<String, Map<String, Double>>）：器件各子类型对应特征的系数
        output：
            categoryProbability（Map<String, Double>）：器件各子类型建议更换的概率
    */
    public static Map<String, Double> calcCategoryProbability(Map<String, Double> features,
                                                              Map<String, Map<String, Double>> weightsMap)
    {
        if (null == features || null == weightsMap || features.isEmpty() || weightsMap.isEmpty()) {
            return null;
        }

        // Scores are first stored unnormalised, one per subtype key of weightsMap, and are then
        // turned into probabilities in place.
        Map<String, Double> categoryProbability = new HashMap<>();
        Double score;
        for (Map.Entry<String, Map<String, Double>> entry : weightsMap.entrySet()) {
            String category = entry.getKey();
            Map<String, Double> weights = entry.getValue();
            // A subtype whose coefficient keys do not match the features gets score 0.0 rather
            // than being dropped.
            score = CalcForAlgorithmForScore.calcCategoryScore(weights, features);
            categoryProbability.put(category, score);
        }

        // The softmax mutates the map's values, so the returned map holds probabilities that sum
        // to 1.
        CalcForAlgorithmForScore.calcSoftmax(categoryProbability);
        return categoryProbability;
    }

    /**
        计算光模块的健康度打分
        input：
            fecAfter（Double）：纠错后误码值
            midRank（Double）：中间排名阈值
            healthRange（Double[]）：健康度范围
            categoryProbability：光模块各子类型的概率
            weights（Map<String, Double>）：光模块各子类型的权重
        output：
            healthScore（Double）：该器件的实时健康度打分
    */
    public static Double calcOchHealthScore(Double fecAfter, Double midRank, Double[] healthRange,
                                            Map<String, Double> categoryProbability, Map<String, Double> weights)
    {
        if (!AlgorithmDataUtil.validateHealthParams(fecAfter, midRank, healthRange, categoryProbability, weights)) {
            return null;
        }

        // 规范化子类别概率，防止出现异常数据影响正常特征的判别
        AlgorithmDataUtil.normalizedProbability(categoryProbability);
        Double rankScore = AlgorithmDataUtil.calcRankScore(categoryProbability, weights);
        Double[] rankRange = getRankRange(midRank, weights);
        Double[] healthRangeAft = CalcForAlgorithmForScore.getHealthRange(healthRange);
        return CalcForAlgorithmForScore.convertRankToHealthOchScore(fecAfter, rankScore, rankRange, healthRangeAft);
    }

    /**
        计算光放大板的健康度打分
        input：
            opticalPower（Double）：光功率
            threshold（Double）：波长对应的光功率上门限
            manualParas（List<Double>）：超参数，包含中间排名和健康度范围
            categoryProbability：各子类型的概率
            weights（Map<String, Double>）：各子类型的权重
        output：
            healthScore（Double）：该器件的实时健康度打分
    */
    public static Double calcOtsHealthScore(Double opticalPower, Double threshold, List<Double> manualParas,
                                            Map<String, Double> categoryProbability, Map<String, Double> weights)
    {
        // With subtype count n, the medium rank sits at index n+1 and the two health bounds at n+2
        // and n+3; for n=2 these are indices 3, 4 and 5.
        int n = manualParas.get(0).intValue();
        Double mediumRank = manualParas.get(n + 1);
        Double[] healthRange = {manualParas.get(n + 2), manualParas.get(n + 3)};
        if (!AlgorithmDataUtil.validateHealthParams(opticalPower, mediumRank, healthRange, categoryProbability, weights)) {
            return null;
        }

        // 规范化子类别概率，防止出现异常数据影响正常特征的判别
        AlgorithmDataUtil.normalizedProbability(categoryProbability);
        Double rankScore = AlgorithmDataUtil.calcRankScore(categoryProbability, weights);
        // The rank bands come from the spread of subtype weights, so the bands move whenever the
        // weights change.
        Double[] rankRange = getRankRange(mediumRank, weights);
        Double[] healthRangeAft = CalcForAlgorithmForScore.getHealthRange(healthRange);
        return CalcForAlgorithmForScore.convertRankToHealthOtsScore(opticalPower, threshold, rankScore, rankRange, healthRangeAft);
    }

    /**
        根据子类权重，获得正常，预警，故障的阈值范围
        input：
            mediumRank（Double）：中间排名阈值
            weights（Map<String, Double>）：器件各子类别对应的权重
        output：
            rankRange（Double[]）：各状态对应的排名阈值
    */
    private static Double[] getRankRange(Double mediumRank, Map<String, Double> weights) {
        // Returns the rank bounds as {lowest weight, medium rank, highest weight}, and the medium
        // rank is always clamped inside the weight range.
        Double[] rankRange = {0.0, 0.0, 0.0};
        List<Double> weightList = new ArrayList<>();
        for (Map.Entry<String, Double> entry : weights.entrySet()) {
            weightList.add(entry.getValue());
        }
        // An empty weights map would make Collections.min throw NoSuchElementException.
        Double minValue = Collections.min(weightList);
        Double maxValue = Collections.max(weightList);

        // For example, with weights {1, 3, 5} a medium rank of 7 is clamped to 5, giving {1, 5,
        // 5}, which leaves the upper band as the single point 5.
        if (mediumRank < minValue) {
            mediumRank = minValue;
        } else if (mediumRank > maxValue) {
            mediumRank = maxValue;
        }

        rankRange[0] = minValue;
        rankRange[1] = mediumRank;
        rankRange[2] = maxValue;
        return rankRange;
    }
}
