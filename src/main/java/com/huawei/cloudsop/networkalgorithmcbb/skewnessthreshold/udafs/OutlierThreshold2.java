/*
 * Spark aggregate function, annotated as the TQL operator NIoutlierThreshold2, that reports an
 * outlier threshold from a fixed-size histogram instead of keeping raw values. update maps each
 * value inside [startValue, endValue] to one of sliceSize equal-width buckets in a list of
 * MAX_SIZE integer counters, and also accumulates the sum and count of those values. The range,
 * slice size and four coefficients come from the latest row or partial that carries them, while
 * merge adds bucket counts element-wise. evaluate passes the whole buffer Row to ThresholdUtils
 * and returns the larger of its box-plot and N-sigma thresholds, or -1 when any required slot
 * fails isRowDataEffective.
 */
package com.huawei.cloudsop.networkalgorithmcbb.skewnessthreshold.udafs;

import com.huawei.cloudsop.networkalgorithmcbb.common.UdafCommonMethod;
import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * 描述：这里在进行命令参数命名时使用了ot，即为"outLier Threshold"的缩写
 */
@TQLOperator(name = "NIoutlierThreshold2", type = OperatorType.SPARK)
public class OutlierThreshold2 extends UdafCommonMethod {

    private static final long serialVersionUID = 8056621293773716271L;
    /**
     * Length of the bucket list; sliceSize must stay below it, because a value equal to endValue
     * lands in bucket sliceSize.
     */
    private static final int MAX_SIZE = 10000;

    @Override
    public StructType inputSchema() {
        // Unlike the other fields, sliceSize at position 3 is an integer and is read with getInt.
        List<StructField> fields = new ArrayList<>(8);
        fields.add(DataTypes.createStructField("value", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("startValue", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("endValue", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("sliceSize", DataTypes.IntegerType, true));
        fields.add(DataTypes.createStructField("coefficientOutlier", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("coefficient", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("nOutlier", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("N", DataTypes.DoubleType, true));
        return DataTypes.createStructType(fields);
    }

    @Override
    public StructType bufferSchema() {
        List<StructField> fields = new ArrayList<>(10);
        // Slot 0 holds bucket counts, not raw values; slots 8 and 9 hold the sum and number of
        // in-range values, which ThresholdUtils uses for the mean and total count.
        fields.add(DataTypes.createStructField("dataList", DataTypes.createArrayType(DataTypes.IntegerType, true), true));
        fields.add(DataTypes.createStructField("skewnessStartValue", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("skewnessEndValue", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("skewnessSliceSize", DataTypes.IntegerType, true));
        fields.add(DataTypes.createStructField("skewnessCoefficientOutlier", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("skewnessCoefficient", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("skewnessNOutlier", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("skewnessN", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("skewnessSum", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("skewnessCount", DataTypes.LongType, true));
        return DataTypes.createStructType(fields);
    }

    @Override
    public DataType dataType() {
        return DataTypes.DoubleType;
    }

    @Override
    public boolean deterministic() {
        return true;
    }

    @Override
    public void initialize(MutableAggregationBuffer otBuffer) {
        //每个分块的计数初始为0
        List<Integer> list = new ArrayList<>(MAX_SIZE);
        // All MAX_SIZE counters are created up front, so every bucket index below MAX_SIZE exists
        // whatever sliceSize is later supplied.
        for (int i = 0; i < MAX_SIZE; i++) {
            list.add(0);
        }
        otBuffer.update(0, list);
        otBuffer.update(1, 0.0d);    //skewnessStartValue
        otBuffer.update(2, 0.0d);    //skewnessEndValue
        otBuffer.update(3, 0);    // skewnessSliceSize
        otBuffer.update(4, 0.0d);    //skewnessCoefficientOutlier
        otBuffer.update(5, 0.0d);    //skewnessCoefficient
        otBuffer.update(6, 0.0d);    // skewnessNOutlier
        otBuffer.update(7, 0.0d);    //skewnessN
        otBuffer.update(8, 0.0d);    //skewnessSum
        otBuffer.update(9, 0L);    //skewnessCount
    }

    @Override
    public void update(MutableAggregationBuffer outlierBuffer, Row data) {
        // Bucketing needs value, start, end and slice size together; a row missing any of them
        // changes neither the histogram nor the range.
        if (isRowDataEffective(data, 0) && isRowDataEffective(data, 1) && isRowDataEffective(data, 2) && isRowDataEffective(data, 3)) {
            // Both bounds are inclusive; a value outside the range is not counted anywhere, not
            // even in the sum or count.
            if (data.getDouble(0) >= data.getDouble(1) && data.getDouble(0) <= data.getDouble(2)) {
                double length = data.getDouble(2) - data.getDouble(1);
                // Example: start 0, end 100, sliceSize 50 and value 37 give (37 / 100) * 50 =
                // 18.5, truncated to bucket 18; value 100 gives index 50, one past the last
                // regular bucket.
                int index = (int) (((data.getDouble(0) - data.getDouble(1)) / length) * data.getInt(3));
                // While sliceSize is below the list length, the array argument only fixes the
                // element type: toArray then allocates a new array as long as the whole stored
                // list.
                Integer[] dataList = outlierBuffer.getList(0).toArray(new Integer[data.getInt(3)]);

                dataList[index] = dataList[index] + 1;

                outlierBuffer.update(0, Arrays.asList(dataList));
                outlierBuffer.update(8, outlierBuffer.getDouble(8) + data.getDouble(0));
                outlierBuffer.update(9, outlierBuffer.getLong(9) + 1);
            }
            // Range and slice size are taken from every row with all four fields effective, even
            // when that row's value fell outside the range.
            outlierBuffer.update(1, data.getDouble(1));
            outlierBuffer.update(2, data.getDouble(2));
            outlierBuffer.update(3, data.getInt(3));
        }

        if (isRowDataEffective(data, 4)) {
            outlierBuffer.update(4, data.getDouble(4));
        }
        if (isRowDataEffective(data, 5)) {
            outlierBuffer.update(5, data.getDouble(5));
        }
        if (isRowDataEffective(data, 6)) {
            outlierBuffer.update(6, data.getDouble(6));
        }
        if (isRowDataEffective(data, 7)) {
            outlierBuffer.update(7, data.getDouble(7));
        }
    }

    @Override
    public void merge(MutableAggregationBuffer outlierBuffer, Row outlierBufferMerge) {

        // The histogram and range are merged only when the incoming buffer has a usable range and
        // slice size and bucketed at least one value (count in slot 9).
        if (!outlierBufferMerge.isNullAt(0) && isRowDataEffective(outlierBufferMerge, 1) && isRowDataEffective(outlierBufferMerge, 2) && isRowDataEffective(outlierBufferMerge, 3)
                && outlierBufferMerge.getLong(9) > 0) {
            // Counts are added bucket by bucket, which assumes both partials used the same range
            // and slice size.
            if (!outlierBuffer.isNullAt(0)) {
                int slice = outlierBufferMerge.getInt(3);
                Integer[] firstDataList = outlierBuffer.getList(0).toArray(new Integer[slice]);
                Integer[] secondDataList = outlierBufferMerge.getList(0).toArray(new Integer[outlierBufferMerge.getInt(3)]);
                // The bound is inclusive so that bucket sliceSize, which holds values equal to
                // endValue, is carried over too.
                for (int i = 0; i <= slice; i++) {
                    firstDataList[i] = firstDataList[i] + secondDataList[i];
                }
                outlierBuffer.update(0, Arrays.asList(firstDataList));
            } else {
                outlierBuffer.update(0, outlierBufferMerge.getList(0));
            }
            outlierBuffer.update(1, outlierBufferMerge.getDouble(1));
            outlierBuffer.update(2, outlierBufferMerge.getDouble(2));
            outlierBuffer.update(3, outlierBufferMerge.getInt(3));
            // Sum and count are added rather than overwritten, so the mean and total used later
            // cover all merged partials.
            outlierBuffer.update(8, outlierBuffer.getDouble(8) + outlierBufferMerge.getDouble(8));
            outlierBuffer.update(9, outlierBuffer.getLong(9) + outlierBufferMerge.getLong(9));
        }
        if (isRowDataEffective(outlierBufferMerge, 4)) {
            outlierBuffer.update(4, outlierBufferMerge.getDouble(4));
        }
        if (isRowDataEffective(outlierBufferMerge, 5)) {
            outlierBuffer.update(5, outlierBufferMerge.getDouble(5));
        }
        if (isRowDataEffective(outlierBufferMerge, 6)) {
            outlierBuffer.update(6, outlierBufferMerge.getDouble(6));
        }
        if (isRowDataEffective(outlierBufferMerge, 7)) {
            outlierBuffer.update(7, outlierBufferMerge.getDouble(7));
        }

    }

    @Override
    public Object evaluate(Row buffer) {
        if (!buffer.isNullAt(0) && isRowDataEffective(buffer, 1) && isRowDataEffective(buffer, 2) && isRowDataEffective(buffer, 3)
                && isRowDataEffective(buffer, 4) && isRowDataEffective(buffer, 5) && isRowDataEffective(buffer, 6) && isRowDataEffective(buffer, 7)) {
            // Both calls read the buffer by slot position, so the bufferSchema order above is
            // shared with ThresholdUtils.
            return Math.max(ThresholdUtils.getOutlierByBoxPlot(buffer), ThresholdUtils.getOutlierByNsigma(buffer));
        }
        return -1D;
    }
}
