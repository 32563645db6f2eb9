/*
 * Spark SQL UDF (NITHRESHOLDVALUE) that maps each entry of a JSON threshold array to the first
 * number of its condition and checks levels "1" to "4" in order. It returns the matched level's
 * bound rather than the level's name. Double.NEGATIVE_INFINITY is returned for empty JSON, a null
 * value and no match alike, so the result alone does not tell these apart.
 */
package com.huawei.nce.analyzer.baseoperator.udf.threshold;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.spark.sql.api.java.UDF2;

/**
 * 获得指定第一个满足等级的阀值
 * 
 */
@TQLOperator(name = "NITHRESHOLDVALUE", type = OperatorType.SPARK)
public class ThresholdValue implements UDF2<String, Double, Double>
{
    private static final OssLog LOGGER = OssLogFactory.getLog(ThresholdValue.class);
    
    private static final long serialVersionUID = -2110858999754899239L;
    
    @Override
    public Double call(String json, Double value1)
    {
        Map<String, Double> thresholdValue = new HashMap<>();
        String thresholdLevel = "";
        // Unlike empty JSON, a null value1 is not rejected here; the loop still runs and isSatisfy
        // then refuses every level.
        if (StringUtils.isEmpty(json))
        {
            return Double.NEGATIVE_INFINITY;
        }
        String thresholdInv ="";
        JSONArray jsonArray = JSONArray.parseArray(json);
        JSONObject object = null;
        for (int i = 0; i < jsonArray.size(); i++)
        {
            object = jsonArray.getJSONObject(i);
            thresholdLevel = object.getString("level");
            thresholdInv = object.getString("condition");
            if(StringUtils.isNotEmpty(thresholdInv))
            {
                LOGGER.warn("The ThresholdValue thresholdInv is {}.",thresholdInv);
                String thresholdFilter = thresholdInv.replaceAll("\\(", "").replaceAll("\\[", "")
                        .replaceAll("\\)", "").replaceAll("]", "");
                
                LOGGER.warn("The ThresholdValue thresholdFilter is {}.",thresholdFilter);
                
                // Only the lower bound is kept, e.g. "[50,75)" becomes "50,75" and stores 50.
                String threshold = thresholdFilter.split(",")[0];
                
                thresholdValue.put(thresholdLevel, Double.parseDouble(threshold));
            }
            else
            {
                // An empty condition stores the infinity sentinel, which isSatisfy treats as never
                // matching.
                thresholdValue.put(thresholdLevel, Double.NEGATIVE_INFINITY);
            }
        }
            
        // With bounds 1→90 and 3→40 and level "2" absent, value 60 fails level 1, skips level 2
        // and returns 40 from level 3.
        if (isSatisfy(thresholdValue, value1, "1"))
        {
            return thresholdValue.get("1");
        }
        
        if (isSatisfy(thresholdValue, value1, "2"))
        {
            return thresholdValue.get("2");
        }
        
        if(isSatisfy(thresholdValue, value1, "3"))
        {
            return thresholdValue.get("3");
        }
        
        if (isSatisfy(thresholdValue, value1, "4"))
        {
            return thresholdValue.get("4");
        }
        
        return Double.NEGATIVE_INFINITY;
    }
    
    private boolean isSatisfy(Map<String, Double> thresholdValue, Double value1, String level)
    {
        // The null test on value1 comes before the comparison, so unboxing value1 cannot throw.
        if (thresholdValue.containsKey(level)
                && Double.NEGATIVE_INFINITY != thresholdValue.get(level).doubleValue()
                && null != value1
                && thresholdValue.get(level).doubleValue() <= value1)
        {
            return true;
        }
        
        return false;
    }
}
