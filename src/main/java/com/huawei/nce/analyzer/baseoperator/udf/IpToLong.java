/*
 * Spark function NIIPTOLONG that converts a dotted IPv4 string to its numeric value and returns 0
 * for a null or blank string.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import org.apache.commons.lang.StringUtils;
import org.apache.spark.sql.api.java.UDF1;

@TQLOperator(name = "NIIPTOLONG", type = OperatorType.SPARK)
public class IpToLong implements Constant, UDF1<String, Long> {

	private static final long serialVersionUID = 8151910358726104621L;

	@Override
	public Long call(String ip) {
		if (StringUtils.isBlank(ip)) {
			return 0L;
		} else {
			String[] strs = ip.split("\\.");
			long value = 0;
			for (String str : strs) {
				value = (value << 8) + Long.parseLong(str);
			}
			return value;
		}
	}
}
