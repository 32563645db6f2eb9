/*
 * Parses the user parameter string into a list of doubles and accepts it only when its layout and
 * feature parameters pass checks. Any failure returns null instead of throwing.
 */
package com.huawei.cloudsop.networkalgorithmcbb.optical.algorithms;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class ManualParasParser {
    private ManualParasParser() {
    }

    public static List<Double> getManualParas(String manualParas, String splitRex) {
        if (StringUtils.isBlank(manualParas) || StringUtils.isBlank(splitRex) || "-".equals(splitRex) || ".".equals(splitRex)) {
            return null;
        }

        // 按分隔符对参数进行拆分
        String[] paramArr = manualParas.split(splitRex);
        if (paramArr.length ==0) {
            return null;
        }

        // 判断子分类数量是否为正整数
        if (!paramArr[0].matches("^[1-9]\\d*$")) {
            return null;
        }

         // 检查输入长度是否合理
         int length = Integer.parseInt(paramArr[0]) + 11;
         if (paramArr.length != length) {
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

         // 判断特征计算参数是否合法
         int scoreLength = paramList.get(0).intValue() + 4;
         // Only the seven feature parameters after the first n+4 entries are range-checked.
         if (!validateParams(paramList.subList(scoreLength, paramList.size()))) {
             return null;
         }
         return paramList;
    }

    private static boolean validateParams(List<Double> paramList) {
        Double nSigma = paramList.get(0);
        Double alpha = paramList.get(1);
        Double round = paramList.get(2);
        Double roundShort = paramList.get(3);
        Double effectiveLength = paramList.get(6);
        // The parameters at offsets 4 and 5 are not checked; round must exceed roundShort, which
        // in turn must exceed 10.
        return nSigma >= 1 && alpha > 0 && alpha < 1 && roundShort > 10 && effectiveLength > 0 && round > roundShort;
    }
}
