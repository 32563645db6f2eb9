package com.huawei.nce.analyzer.baseoperator.udaf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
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
 * Offset
 * 
 */
@TQLOperator(name = "NIOFFSET", type = OperatorType.SPARK)
public class HwOffset extends UdafCommonMethod {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -1436417387584884980L;

    private static final int INDICATOR = 0;

    private static final int OFFSET = 1;

    private static final int COLLECTION_TIME = 2;

    /**
     * Buffer field 0 maps collection time to indicator. Buffer field 1 reuses OFFSET (1) to hold
     * the last offset seen.
     */
    private static final int BUFFER_MAP = 0;

    public HwOffset() {
        List<StructField> inputType = new ArrayList<StructField>(3);
        inputType.add(DataTypes.createStructField("indicator", DataTypes.DoubleType, true));
        inputType.add(DataTypes.createStructField("offset", DataTypes.DoubleType, true));
        inputType.add(DataTypes.createStructField("collectionTime", DataTypes.LongType, true));

        inputSchemaType = DataTypes.createStructType(inputType);

        List<StructField> bufferType = new ArrayList<StructField>(2);
        bufferType.add(DataTypes.createStructField("bufferMap",
                DataTypes.createMapType(DataTypes.LongType, DataTypes.DoubleType), true));
        bufferType.add(DataTypes.createStructField("offset", DataTypes.DoubleType, true));
        bufferSchemaType = DataTypes.createStructType(bufferType);
    }

    @Override
    public void update(MutableAggregationBuffer buffer, Row input) {
        if (isRowDataEffective(input, INDICATOR) && isRowDataEffective(input, OFFSET)
                && isRowDataEffective(input, COLLECTION_TIME)) {
            // This is a working copy: the stored map is copied in, the new point is added, and the
            // result is trimmed before being written back.
            Map<Long, Double> bufferMap = new HashMap<Long, Double>();
            // buffer is nullAt, the first time to update the buffer
            if (!buffer.isNullAt(BUFFER_MAP)) {
                // Take out the old map from the buffer, add to the bufferMap
                bufferMap.putAll(buffer.getJavaMap(BUFFER_MAP));
            }

            // Insert a new offset value
            bufferMap.put(input.getLong(COLLECTION_TIME), input.getDouble(INDICATOR));
            // A later row with the same collection time overwrites the earlier indicator. Trimming
            // uses this row's offset.
            buffer.update(BUFFER_MAP, sortMapByKey(bufferMap, input.getDouble(OFFSET)));
            buffer.update(OFFSET, input.getDouble(OFFSET));
        }
    }

    @Override
    public void merge(MutableAggregationBuffer buffer1, Row buffer2) {
        // buffer2 is merged only when it has both a map and an effective offset.
        if (!buffer2.isNullAt(BUFFER_MAP) && isRowDataEffective(buffer2, OFFSET)) {
            // buffer1 is nullAt, the first time to merge the buffer
            if (buffer1.isNullAt(BUFFER_MAP)) {
                buffer1.update(BUFFER_MAP, buffer2.getJavaMap(BUFFER_MAP));
                buffer1.update(OFFSET, buffer2.getDouble(OFFSET));
            } else {
                Map<Long, Double> bufferMap = new HashMap<Long, Double>();

                // Take out the old buffer1 map from the buffer1, add to the bufferMap
                bufferMap.putAll(buffer1.getJavaMap(BUFFER_MAP));

                // Take out the new buffer2 map from the buffer2, add to the bufferMap
                bufferMap.putAll(buffer2.getJavaMap(BUFFER_MAP));
                // Because of the putAll order, buffer2 wins on duplicate times. Trimming uses
                // buffer2's offset.
                buffer1.update(BUFFER_MAP, sortMapByKey(bufferMap, buffer2.getDouble(OFFSET)));
            }
        }
    }

    @Override
    public Object evaluate(Row buffer) {
        if (!buffer.isNullAt(BUFFER_MAP)) {
            List<Map.Entry<Long, Double>> list = new ArrayList<Map.Entry<Long, Double>>(
                    buffer.<Long, Double>getJavaMap(BUFFER_MAP).entrySet());
            // Sorted ascending by time, so the first entry is the oldest point kept.
            list.sort((o1, o2) -> {
                Long q1 = o1.getKey();
                Long q2 = o2.getKey();
                return q1.compareTo(q2);
            });

            // An empty stored map also yields the error value.
            if (list.isEmpty()) {
                return errorReturnValue();
            } else {
                // Once the map is trimmed to the offset+1 newest times, this is the point offset
                // steps before the newest. For example, times 10, 20, 30, 40 with offset 2 keep
                // 40, 30, 20 and return the indicator at 20.
                return list.get(0).getValue();
            }
        } else {
            return errorReturnValue();
        }
    }

    /**
     * Sort the map Calculate the map size If the current size is smaller than offset, return the current map If the
     * current size is larger than offset, sort the map and return result
     * 
     * @param map The old map generated from last update
     * @param offset The offset value to keep the map
     * @return Return the sorted map which contains offset values
     */
    private Map<Long, Double> sortMapByKey(Map<Long, Double> map, Double offset) {
        // The current size is smaller than offset
        if (map.size() <= offset) {
            // A size not above offset keeps the map unsorted and whole. For example, 3 entries
            // with offset 3 are all kept.
            return map;
        }

        // The current size is larger than offset
        Map<Long, Double> sortedMap = new LinkedHashMap<Long, Double>();
        // Sorted by time descending, then the first offset+1 entries are kept, which are the
        // newest times. A fractional offset is truncated, so 2.7 keeps 3 entries. Since size >
        // offset, the subList end never exceeds size.
        List<Map.Entry<Long, Double>> lists = new ArrayList<Map.Entry<Long, Double>>(map.entrySet());
        lists.sort((o1, o2) -> {
            Long q1 = o1.getKey();
            Long q2 = o2.getKey();
            return q2.compareTo(q1);
        });
        for (Map.Entry<Long, Double> set : lists.subList(0, offset.intValue() + 1)) {
            sortedMap.put(set.getKey(), set.getValue());
        }
        return sortedMap;
    }
}
