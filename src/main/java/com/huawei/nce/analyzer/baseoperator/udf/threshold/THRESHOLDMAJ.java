/*
 * Spark SQL UDF (NITHRESHOLDMAJ) that finds the entry with level "2" in a JSON array of thresholds
 * and returns the second number of its bracketed condition. Empty input, or a missing or empty
 * condition, gives Double.NEGATIVE_INFINITY.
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
 * 获得指定二个等级的阀值
 * 
 */
@TQLOperator(name = "NITHRESHOLDMAJ", type = OperatorType.SPARK)
public class THRESHOLDMAJ implements UDF1<String, Double>
{
    private static final OssLog LOGGER = OssLogFactory.getLog(THRESHOLDMAJ.class);
    
    private static final long serialVersionUID = -8966000313064371161L;
    
    @Override
    public Double call(String json)
    {
        if (StringUtils.isEmpty(json))
        {
            LOGGER.warn("The threshold json is null in major part.");
            return Double.NEGATIVE_INFINITY;
        }
        
        String thresholdInv = "";
        
        JSONArray jsonArray = JSONArray.parseArray(json);
        JSONObject object = null;
        for (int i = 0; i < jsonArray.size(); i++)
        {
            object = jsonArray.getJSONObject(i);
            // The loop does not stop at a match, so the last level "2" entry decides.
            if ("2" .equals(object.getString("level")))
            {
                thresholdInv = object.getString("condition");
            }
        }
        if (StringUtils.isNotEmpty(thresholdInv))
        {
            String thresholdFilter = thresholdInv.replaceAll("\\(", "").replaceAll("\\[", "")
                    .replaceAll("\\)", "").replaceAll("]", "");
            
            // Only index 1 is read, so the condition must hold two comma-separated values:
            // "[60,80)" becomes "60,80" and returns 80, while "[60,)" leaves one part and throws
            // ArrayIndexOutOfBoundsException.
            String threshold = thresholdFilter.split(",")[1];
            LOGGER.warn("The major threshold is {}.",Double.parseDouble(threshold));
            return Double.parseDouble(threshold);
        }
        else
        {
            LOGGER.warn("The major threshold json is null.");
            return Double.NEGATIVE_INFINITY;
        }
    }
}
