/*
 * Spark SQL UDF (NITHRESHOLDSUG) that returns the second number from the condition of the level
 * "4" entry in a JSON threshold array. It parses the same way as the level "2" operator but logs
 * nothing, and Double.NEGATIVE_INFINITY stands for no usable threshold.
 */
package com.huawei.nce.analyzer.baseoperator.udf.threshold;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.commons.lang.StringUtils;
import org.apache.spark.sql.api.java.UDF1;

/**
 * 获得指定四个等级的阀值
 * 
 */
@TQLOperator(name = "NITHRESHOLDSUG", type = OperatorType.SPARK)
public class THRESHOLDSUG implements UDF1<String, Double>
{
    
    private static final long serialVersionUID = -3301744346929582919L;
    
    @Override
    public Double call(String json)
    {
        if (StringUtils.isEmpty(json))
        {
            return Double.NEGATIVE_INFINITY;
        }
        
        String thresholdInv = "";
        
        JSONArray jsonArray = JSONArray.parseArray(json);
        JSONObject object = null;
        for (int i = 0; i < jsonArray.size(); i++)
        {
            object = jsonArray.getJSONObject(i);
            // Later level "4" entries overwrite earlier ones because the loop never breaks.
            if ("4" .equals(object.getString("level")))
            {
                thresholdInv = object.getString("condition");
            }
        }
        if (StringUtils.isNotEmpty(thresholdInv))
        {
            String thresholdFilter = thresholdInv.replaceAll("\\(", "").replaceAll("\\[", "")
                    .replaceAll("\\)", "").replaceAll("]", "");
            
            // Index 1 requires two values after bracket removal, e.g. "(0,5]" becomes "0,5" and
            // returns 5.
            String threshold = thresholdFilter.split(",")[1];
            return Double.parseDouble(threshold);
        }
        else
        {
            return Double.NEGATIVE_INFINITY;
        }
    }
}
