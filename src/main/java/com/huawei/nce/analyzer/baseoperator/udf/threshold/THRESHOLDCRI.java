/*
 * Spark SQL UDF (NITHRESHOLDCRI) that reads a JSON array of threshold entries, each with a "level"
 * and a bracketed "condition" string, and returns a numeric bound taken from the level "1" entry.
 * The condition is stripped of brackets and split on commas to pick one number.
 * Double.NEGATIVE_INFINITY marks the cases where no bound can be found.
 */
package com.huawei.nce.analyzer.baseoperator.udf.threshold;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import org.apache.commons.lang.StringUtils;
import org.apache.spark.sql.api.java.UDF1;

/**
 * 获得指定一个等级的阀值
 * 
 */
@TQLOperator(name = "NITHRESHOLDCRI", type = OperatorType.SPARK)
public class THRESHOLDCRI implements UDF1<String, Double>
{
    private static final OssLog LOGGER = OssLogFactory.getLog(THRESHOLDCRI.class);
    
    private static final long serialVersionUID = -3885693714810792662L;
    
    @Override
    public Double call(String json)
    {
        if (StringUtils.isEmpty(json))
        {
            LOGGER.warn("The threshold json is null in critical part.");
            return Double.NEGATIVE_INFINITY;
        }
        
        String thresholdInv = "";
        
        JSONArray jsonArray = JSONArray.parseArray(json);
        JSONObject object = null;
        // Every element is scanned without breaking, so if several entries carry level "1" the
        // last one's condition wins.
        for (int i = 0; i < jsonArray.size(); i++)
        {
            object = jsonArray.getJSONObject(i);
            if ("1" .equals(object.getString("level")))
            {
                thresholdInv = object.getString("condition");
            }
        }
        if (StringUtils.isNotEmpty(thresholdInv))
        {
            LOGGER.warn("The thresholdInv is {}.",thresholdInv);
            // Removing all four bracket kinds makes open and closed interval forms parse alike,
            // e.g. "[10,20)" becomes "10,20".
            String thresholdFilter = thresholdInv.replaceAll("\\(", "").replaceAll("\\[", "")
                    .replaceAll("\\)", "").replaceAll("]", "");
            
            LOGGER.warn("The thresholdFilter is {}.",thresholdFilter);
            String threshold = "";
            // String.split drops trailing empty strings, so "[10,)" gives one part and yields 10,
            // while "10,20" gives two parts and yields the upper value 20.
            if (1 == thresholdFilter.split(",").length)
            {
                threshold = thresholdFilter.split(",")[0];
            }
            else
            {
                threshold = thresholdFilter.split(",")[1];
            }
            
            LOGGER.warn("The threshold[0] is {}.",threshold);
            LOGGER.warn("The critical threshold is {}.",Double.parseDouble(threshold));
            return Double.parseDouble(threshold);
        }
        else
        {
            LOGGER.warn("The critical threshold json is null.");
            return Double.NEGATIVE_INFINITY;
        }
    }
}
