/*
 * Trains one-vs-rest logistic regression weights by stochastic gradient descent.
 * trainingLogisticRegression starts each class with a zero weight vector and, on every iteration,
 * calls calGradients. calGradients draws one random training row per class and turns the sigmoid
 * of the weight–feature inner product into that class's gradient. Each row holds its feature
 * values followed by its class label in the last position, and the returned weights are keyed by
 * the class IDs the caller passes in.
 */
package com.huawei.cloudsop.networkalgorithmcbb.optical.algorithms;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 历史特征数据训练职责
 *
 */
public final class AlgorithmForLRTraining {

    /**
     * Number of iterations used when the caller passes null or a non-positive count.
     */
    private static final int ITERATIONS = 100;

    private AlgorithmForLRTraining() {
    }

    // 计算梯度
    // 执行SGD(随机梯度下降)
    private static Map<Float, List<Float>> calGradients(List<List<Float>> features, List<Float> classes,
                                                        Map<Float, List<Float>> weights) {
        // The last column of every row is the label, so the feature dimension is the length of the
        // first row minus one.
        int dimension = features.get(0).size() - 1;//训练特征参数维度
        Map<Float, List<Float>> gradients = new HashMap<Float, List<Float>>();
        //针对各类别特征逐个单独训练，转换为二项式Logistics问题
        for (Float classID : classes) {
            //初始化梯度
            List<Float> gradientForClass = new ArrayList<Float>();
            for (int i = 0; i < dimension; i++) {
                gradientForClass.add(0.0F);
            }
            //随机取一个样本
            int index = new SecureRandom().nextInt(features.size());
            index = Math.max(0, Math.min(index, features.size()));
            List<Float> trainingFea = features.get(index).subList(0, dimension);
            //获取样本对应标签
            Float label = features.get(index).get(dimension);
            Float wSum = innerProduct(weights.get(classID), trainingFea);
            if (wSum == null) {
                continue;
            }
            //归纳推理
            float gradient;
            // Each class is treated as a binary problem: a matching label is target 1 (sigmoid −
            // 1) and any other label is target 0 (sigmoid). For example, with zero weights the
            // sigmoid is 0.5, giving −0.5 or 0.5.
            if (label.equals(classID)) {
                gradient = sigmoid(wSum) - 1;
            } else {
                gradient = sigmoid(wSum);
            }
            //系数求和
            for (int i = 0; i < gradientForClass.size(); i++) {
                // The gradient vector is the scalar multiplied by the sampled features, so −0.5
                // with features [2, 4] gives [−1, −2].
                gradientForClass.set(i, gradient * trainingFea.get(i));
            }
            gradients.put(classID, gradientForClass);
        }
        return gradients;
    }

    /**
     * 逻辑回归训练
     *
     * @param features     特征数据
     * @param integerIter  迭代次数
     * @param modelLearningR 模型参数训练步长
     * @param classes      类别映射表
     * @return 特征训练参数
     */
    public static Map<Float, List<Float>> trainingLogisticRegression(List<List<Float>> features, Integer integerIter,
        Float modelLearningR, List<Float> classes) {
        if (features == null || features.isEmpty()) {
            return null;
        }
        Integer iter = integerIter;
        // A null or non-positive count falls back to ITERATIONS.
        if (iter == null || iter <= 0) { //不指定迭代次数，采用默认值
            iter = ITERATIONS;
        }
        int dimension = features.get(0).size() - 1;//输入特征值维度
        Map<Float, List<Float>> weights = new HashMap<Float, List<Float>>();
        for (Float classID : classes) {
            List<Float> initWeights = new ArrayList<Float>();
            for (int i = 0; i < dimension; i++) {
                initWeights.add(0.0F);
            }
            //初始化权重
            weights.put(classID, initWeights);
        }
        int numOfIterations = 0;
        while (numOfIterations < iter) {
            numOfIterations++;
            //更新梯度
            Map<Float, List<Float>> gradients = calGradients(features, classes, weights);
            // 更新权重
            for (Map.Entry<Float, List<Float>> weight : weights.entrySet()) {
                List<Float> results = new ArrayList<Float>();
                for (int i = 0; i < weight.getValue().size(); i++) {
                    // This is a plain step w − rate·g. Continuing the example, a rate of 0.1 turns
                    // weights [0, 0] into [0.1, 0.2].
                    results.add(weight.getValue().get(i) - modelLearningR * gradients.get(weight.getKey()).get(i));

                }

                // Replacing the value of an existing key is not a structural change to the
                // HashMap, so calling put inside the entrySet loop does not throw
                // ConcurrentModificationException.
                weights.put(weight.getKey(), results);
            }
        }
        return weights;
    }

    /**
     * Math.pow(Math.E, −x) is e^−x, so sigmoid(0) is 0.5 and large inputs approach 1.
     */
    private static float sigmoid(float inputValue) {
        //1/(1+e^(-x))
        return (float) (1.0 / (1.0 + Math.pow(Math.E, -inputValue)));
    }

    private static Float innerProduct(List<Float> w, List<Float> x) {
        // A null return tells calGradients to skip the class, which happens for missing, empty or
        // differently sized vectors.
        if (w == null || w.isEmpty() || x == null || x.isEmpty() || w.size() != x.size()) {
            return null;
        }
        float result = 0;
        for (int i = 0; i < w.size(); i++) {
            // Null entries add nothing to the sum instead of aborting it.
            if (w.get(i) != null && x.get(i) != null) {
                result += w.get(i) * x.get(i);
            }
        }
        return result;
    }
}
