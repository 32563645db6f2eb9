/*
 * Percentile with linear interpolation over the list that sortList filters and orders.
 */
package com.huawei.nce.analyzer.baseoperator.udaf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.util.List;

/**
 * 分位点数值计算方法扩展
 */
@TQLOperator(name = "NIPERCENTILEEX", type = OperatorType.SPARK)
public class HwPercentileEx extends HwPercentileBase {

	private static final long serialVersionUID = 7036357985452214055L;

	@Override
	protected double calculatePercentile(List<Double> values, double percentileValue, double minOrMax) {
		List<Double> tempValues = sortList(values, minOrMax);
		
		if (null == tempValues || tempValues.isEmpty()) {
		    return ERROR_VALUE;    
        }
		// An empty list, or a p outside 0..1, gives ERROR_VALUE.
		if (percentileValue > 1 || percentileValue < 0) {
			return ERROR_VALUE;
		}
		// The position is max(1, n*p) - 1. With sorted [10, 20, 30, 40] and p 0.6 it is 1.4,
		// giving 20 + 0.4*(30-20) = 24.
		double num = Math.max(1.0, tempValues.size() * percentileValue) - 1.0;
		int leftNum = (int) num;
		double result = tempValues.get(leftNum);
		if (0 != Double.compare(leftNum, num) && leftNum < (tempValues.size() - 1)) {
			result += ((num - leftNum)
					* (tempValues.get(leftNum + 1) - tempValues.get(leftNum)));
		}
		return result;
	}
}
