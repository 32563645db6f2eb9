/*
 * Spark SQL function NIJSONPATH parses a JSON text and walks it along a slash-separated key path,
 * then serializes whatever value it reaches back into JSON text. call does the parsing and the
 * serializing. get does the descent, using up one key at each level of recursion until no slash is
 * left.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import com.alibaba.fastjson.JSONObject;
import com.huawei.bsp.roa.util.clientsdk.JsonUtil;
import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.constants.Constant;

import java.io.IOException;
import java.util.Map;

import org.apache.spark.sql.api.java.UDF2;

@TQLOperator(name = "NIJSONPATH", type = OperatorType.SPARK)
public class JsonPathMethod implements Constant, UDF2<String, String, String> {
    private static final long serialVersionUID = 6048626141451948549L;

    @Override
    public String call(String mapTree, String path) throws IOException {
        JSONObject mapObject = JSONObject.parseObject(mapTree);
        return JsonUtil.marshal(get(mapObject, path));
    }

    /**
     * 递归解析，根据key返回value
     *
     * @param mapTree map形式存储的数据树
     * @param path 路径
     * @return 路径对应的值，不存在时返回null
     */
    public Object get(Object mapTree, String path) {
        Object result = null;
        // Any node that is not a Map ends the walk with null, such as an array, a scalar or a
        // missing key, so a path can only pass through objects.
        if (mapTree instanceof Map) {
            Map<String, Object> map = (Map)mapTree;
            // Only the first slash splits the path, so "a/b/c" looks up "a" and then recurses with
            // "b/c" on that child.
            int index = path.indexOf('/');
            // 已指定路径
            if (index >= 0) {
                String key = path.substring(0, index);
                String rest = path.substring(index + 1);
                result = get(map.get(key), rest);
            } else {
                result = map.get(path);
            }
        }
        return result;
    }


}
