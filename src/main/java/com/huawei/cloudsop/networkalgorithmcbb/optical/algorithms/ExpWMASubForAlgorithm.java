/*
 * Applies first-order exponential smoothing to a time-stamped series. It takes the values returned
 * by CommonAlgorithm.getSortedRoundValues and keeps only the last timePeriod of them.
 */
package com.huawei.cloudsop.networkalgorithmcbb.optical.algorithms;

import com.huawei.cloudsop.networkalgorithmcbb.common.CommonAlgorithm;

import java.util.ArrayList;
import java.util.List;

public final class ExpWMASubForAlgorithm {
    private ExpWMASubForAlgorithm() {

    }


    /**
     * 计算特征的一阶指数平滑
     * @param values 待计算的数据
     * @param times 数据的时间信息
     * @param timePeriod 该模块使用的时间周期
     * @param ewmaP 指数平滑算法使用的系数
     * @return 指数平滑后的序列
     */
    public static List<Double> expWMASub(List<Double> values, List<Long> times, Integer timePeriod,
                                         Double ewmaP) {
        List<Double> expWMA = new ArrayList<>();
        List<Double> orderValues = CommonAlgorithm.getSortedRoundValues(values, times,
                values.size());
        // Keeps at most the last timePeriod values; an empty list would make get(0) below throw.
        orderValues = orderValues.subList(Math.max(0, orderValues.size() - timePeriod), orderValues.size());
        expWMA.add(orderValues.get(0));
        for (int i = 1; i < orderValues.size(); i++) {
            // Each smoothed point is (1-p) times the previous smoothed point plus p times the
            // current value; with p=0.5 and values 2 and 4, the result is 2 then 3.
            expWMA.add(expWMA.get(i - 1) * (1 - ewmaP) + ewmaP * orderValues.get(i));
        }
        return expWMA;
    }
}
