/*
 * Checks for mutation-analysis inputs: whether a module and KPI pair should be analysed, whether
 * the inputs are empty, whether parsed parameters meet their bounds, and a level code for the
 * latest sample. checkParamValid is the parser behind AlgorithmUtil.obtainManualParas and fills
 * the list it is given.
 */
package com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于检查校验输入数据的合法性
 *
 */
public final class AlgorithmValidateUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(AlgorithmValidateUtil.class);

    private AlgorithmValidateUtil() {
    }

    /**
     * 检查该模块和指标是否需要进行突变点检测
     *
     * @param ignoreDic  各模块下需要忽略的kpi指标
     * @param moduleName 模块名
     * @param kpiId      指标ID
     * @return Boolean
     */
    public static Boolean checkNeedAnalyzer(Map<String, List<Integer>> ignoreDic, String moduleName, int kpiId) {
        // moduleName must be a key of ignoreDic, since the looked-up list is used without a null
        // check. For NP6D, ids not in its list still pass only within 0–3049 or 19096–20183
        // inclusive.
        List<Integer> kpiIdList = ignoreDic.get(moduleName);
        if (kpiIdList.contains(kpiId)) {
            LOGGER.info("moduleName {} doesn't have the kpiId {},", moduleName, kpiId);
            return false;
        } else if ("NP6D".equals(moduleName)) {
            if (!((kpiId >= 0 && kpiId <= 3049) || (kpiId >= 19096 && kpiId <= 20183))) {
                LOGGER.info("moduleName {} not contain the kpiId {},", moduleName, kpiId);
                return false;
            }
        }
        return true;
    }

    public static boolean checkIfInputParaIsEmpty(List<Double> values, List<Long> times, List<Double> paras) {
        // True when any of the three lists is null or empty.
        return CollectionUtils.isEmpty(values) || CollectionUtils.isEmpty(times) || CollectionUtils.isEmpty(paras);
    }

    /**
     * 检查前端传入的参数是否合法
     *
     * @param paramList paramList
     * @param paramArr  paramArr
     * @return 参数是否合法
     */
    public static boolean checkParamValid(List<Double> paramList, String[] paramArr) {
        try {
            for (String aParamArr : paramArr) {
                // Parsing stops at the first bad entry, leaving earlier values in paramList;
                // Double.parseDouble also throws on a blank entry.
                double tmp = Double.parseDouble(aParamArr);
                paramList.add(tmp);
            }
        } catch (NumberFormatException e) {
            LOGGER.error("NIcalcMutation_Paras is wrong,e:{}", e.getMessage());
            return false;
        }
        // Index 5 must be at least 50 and indexes 0–9 non-negative, so paramArr needs at least ten
        // entries or get throws.
        if (paramList.get(5) < 50.0) {
            return false;
        } else {
            for (int i = 0; i < 10; i++) {
                if (paramList.get(i) < 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 最后一个数据点当前高于阈值，判定异常
     *
     * @param sortedValues sortedValues
     * @param paras        paras
     * @return int
     */
    public static int checkCurrentValue(List<Double> sortedValues, List<Double> paras) {
        if (CollectionUtils.isEmpty(sortedValues)) {
            return 0; // normal
        }
        // Returns 0 for normal, 1 for general or 255. With fewer than 24 points the threshold is
        // paras[10] × paras[12] / 100, e.g. 200 × 50 / 100 = 100, and 1 needs paras[10] above
        // paras[11] and a last value above 100. With 24 or more points, a last value at or above
        // paras[5] gives 255.
        double currentValue = sortedValues.get(sortedValues.size() - 1);
        if (sortedValues.size() < 24) {
            if (paras.size() < 13) {
                LOGGER.warn("NIcal_sortedValues less 24 and the paras less 13.");
                return 0; // normal
            }
            double abnormalCount = paras.get(10) * paras.get(12) / 100;
            if (paras.get(10) > paras.get(11) && currentValue > abnormalCount) {
                return 1; // general
            } else {
                return 0; // normal
            }
        } else {
            if (currentValue < paras.get(5)) {
                return 0; // normal
            } else {
                return 255; // about
            }
        }
    }
}
