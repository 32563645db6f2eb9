/*
 * Spark SQL UDF (NITHRESHOLDLEVEL) that classifies a value against a JSON threshold array and
 * returns the first level, checked from "1" to "4", whose lower bound the value reaches. Each
 * condition is reduced to its first number and stored per level in a map, with
 * Double.NEGATIVE_INFINITY for an empty condition. isSatisfy then compares the value with that
 * map, and "normal" means no level applies.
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
 * 获得第一个满足的等级
 * 
 */
@TQLOperator(name = "NITHRESHOLDLEVEL", type = OperatorType.SPARK)
public class ThresholdLevel implements UDF2<String, Double, String>
{
    private static final OssLog LOGGER = OssLogFactory.getLog(ThresholdLevel.class);
    
    private static final long serialVersionUID = -2110858999754899239L;
    
    @Override
    public String call(String json, Double value1)
    {
        Map<String, Double> thresholdValue = new HashMap<>();
        String thresholdLevel = "";
        // Rejecting a null value1 here lets isSatisfy unbox it without its own null check.
        if (StringUtils.isEmpty(json) || null == value1)
        {
            return "normal";
        }
        String thresholdInv = "";
        
        JSONArray jsonArray = JSONArray.parseArray(json);
        JSONObject object = null;
        for (int i = 0; i < jsonArray.size(); i++)
        {
            object = jsonArray.getJSONObject(i);
            thresholdLevel = object.getString("level");
            thresholdInv = object.getString("condition");
            
            if (StringUtils.isNotEmpty(thresholdInv))
            {
                LOGGER.info("The thresholdInv is {}.", thresholdInv);
                String thresholdFilter = thresholdInv.replaceAll("\\(", "").replaceAll("\\[", "")
                        .replaceAll("\\)", "").replaceAll("]", "");
                
                LOGGER.info("The thresholdFilter is {}.", thresholdFilter);
                
                // Only the lower bound is kept: "[80,90)" becomes "80,90" and stores 80.
                String threshold = thresholdFilter.split(",")[0];
                
                // Repeated levels overwrite, so the last entry for a level counts; a missing
                // "level" key stores under null, which no check below looks up.
                thresholdValue.put(thresholdLevel, Double.parseDouble(threshold));
            }
            else
            {
                thresholdValue.put(thresholdLevel, Double.NEGATIVE_INFINITY);
            }
        }
        
        // Order matters: with bounds 1→90 and 2→70, value 80 fails level 1 and returns "2", while
        // 95 returns "1" even though it also exceeds 70.
        if (isSatisfy(thresholdValue, value1, "1"))
        {
            return "1";
        }
        
        if (isSatisfy(thresholdValue, value1, "2"))
        {
            return "2";
        }
        
        if (isSatisfy(thresholdValue, value1, "3"))
        {
            return "3";
        }
        
        if (isSatisfy(thresholdValue, value1, "4"))
        {
            return "4";
        }
        
        return "normal";
    }
    
    private boolean isSatisfy(Map<String, Double> thresholdValue, Double value1, String level)
    {
        // The infinity sentinel makes a level with an empty condition never match, rather than
        // matching every value.
        if (thresholdValue.containsKey(level)
                && Double.NEGATIVE_INFINITY != thresholdValue.get(level).doubleValue()
                && thresholdValue.get(level).doubleValue() <= value1)
        {
            return true;
        }
        
        return false;
    }
}
