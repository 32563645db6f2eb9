/*
 * Spark aggregate that averages an indicator over the lastN most recent collection times of a
 * group. update and merge keep a map from collection time to indicator and trim it with
 * sortMapByKey to the lastN largest times. evaluate averages the map values that
 * CommonMethod.isDoubleDataEffective accepts. The stored lastN is the one from the last row or
 * buffer2 applied.
 */
package com.huawei.nce.analyzer.baseoperator.udaf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.common.CommonMethod;
import com.huawei.nce.analyzer.baseoperator.common.UdafCommonMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;

/**
 * NISABASELINEN
 */
@TQLOperator(name = "NISABASELINEN", type = OperatorType.SPARK)
public class HwSaBaseLineNMethod extends UdafCommonMethod {
    
    private static final int INDICATOR = 0;
    private static final int LAST_N = 1;
    private static final int COLLECTION_TIME = 2;
    private static final int BUFFER_MAP = 0;
    
    private static final long serialVersionUID = -5510948359026807086L;
    
    public HwSaBaseLineNMethod() {
        List<StructField> inputFields = new ArrayList<>(3);
        inputFields.add(DataTypes.createStructField("indicator", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("lastN", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("collectionTime", DataTypes.LongType, true));
        inputSchemaType = DataTypes.createStructType(inputFields);

        List<StructField> bufferFields = new ArrayList<>(2);
        bufferFields.add(DataTypes.createStructField("bufferMap", 
                DataTypes.createMapType(DataTypes.LongType, DataTypes.DoubleType), true));
        bufferFields.add(DataTypes.createStructField("lastN", DataTypes.DoubleType, true));
        bufferSchemaType = DataTypes.createStructType(bufferFields);
    }
    
    @Override
    public void update(MutableAggregationBuffer buffer, Row input) {
        // A row applies when its lastN and time pass. Its indicator is added only when valid, but
        // the map is still trimmed and lastN is replaced. A repeated time keeps the later row's
        // indicator.
        if (isRowDataEffective(input, LAST_N) && isRowDataEffective(input, COLLECTION_TIME)) {
            Map<Long, Double> bufferMap = new HashMap<>();
            if (!buffer.isNullAt(BUFFER_MAP)) {
                bufferMap.putAll(buffer.getJavaMap(BUFFER_MAP));
            }
            if (!input.isNullAt(COLLECTION_TIME) && isRowDataEffective(input, INDICATOR)) {
                bufferMap.put(input.getLong(COLLECTION_TIME) , input.getDouble(INDICATOR));
            }
            buffer.update(BUFFER_MAP, sortMapByKey(bufferMap, input.getDouble(LAST_N)));
            buffer.update(LAST_N, input.getDouble(LAST_N));
        }
    }

    @Override
    public void merge(MutableAggregationBuffer buffer1, Row buffer2) {
        // buffer2's entries win on duplicate times because they are put last. The union is trimmed
        // with buffer2's lastN, while a buffer2 map copied into an empty buffer1 is not trimmed
        // again.
        if (!buffer2.isNullAt(BUFFER_MAP) && isRowDataEffective(buffer2, LAST_N)) {
            if (buffer1.isNullAt(BUFFER_MAP)) {
                buffer1.update(BUFFER_MAP, buffer2.getJavaMap(BUFFER_MAP));
            } else {
                Map<Long, Double> bufferMap = new HashMap<>();
                bufferMap.putAll(buffer1.getJavaMap(BUFFER_MAP));
                bufferMap.putAll(buffer2.getJavaMap(BUFFER_MAP));
                buffer1.update(BUFFER_MAP, sortMapByKey(bufferMap, buffer2.getDouble(LAST_N)));
            }
            buffer1.update(LAST_N, buffer2.getDouble(LAST_N));
        }
    }

    @Override
    public Object evaluate(Row buffer) {
        if (!buffer.isNullAt(BUFFER_MAP) && isRowDataEffective(buffer, LAST_N)) {
            // Entries whose values fail isDoubleDataEffective are left out of both the sum and the
            // count. The mean is returned only when canCalculate accepts that count and lastN,
            // otherwise ERROR_VALUE.
            int num = 0;
            Double sum = 0.0;
            List<Map.Entry<Long, Double>> list = new ArrayList<>(buffer.<Long, Double>getJavaMap(BUFFER_MAP).entrySet());
            for (Map.Entry<Long, Double> entry : list) {
                if (CommonMethod.isDoubleDataEffective(entry.getValue())) {
                    sum += entry.getValue();
                    num++;
                }
            }
            if (canCalculate(num, buffer.getDouble(LAST_N))) {
                return sum / num;
            }
        }
        return ERROR_VALUE;
    }
    
    /**
     * Returns the map itself, unordered, when it has no more entries than offset. Otherwise it
     * returns a new insertion-ordered map of the offset.intValue() entries with the largest keys,
     * largest first. Keys 100, 200 and 300 with offset 2 give 300 and 200; an offset of 2.5 also
     * keeps two.
     */
    private Map<Long, Double> sortMapByKey(Map<Long, Double> map, Double offset) {
        if (map.size() <= offset) {
            return map;
        }
        Map<Long, Double> sortedMap = new LinkedHashMap<>();
        List<Map.Entry<Long, Double>> lists = new ArrayList<>(map.entrySet());
        lists.sort((o1, o2) -> {
            Long q1 = o1.getKey();
            Long q2 = o2.getKey();
            return q2.compareTo(q1);
        });
        
        for (Map.Entry<Long, Double> set : lists.subList(0, offset.intValue())) {
            sortedMap.put(set.getKey(), set.getValue());
        }
        return sortedMap;
    }
}
