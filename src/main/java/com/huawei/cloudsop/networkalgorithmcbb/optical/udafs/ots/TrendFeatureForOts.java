/*
 * Turns a group's optical power readings into one trend number, the slope of the smoothed series
 * scaled by a configured factor. update and merge collect each usable reading and its timestamp
 * into two parallel buffer lists, and keep the latest non-blank parameter and separator strings.
 * evaluate parses those strings and returns -2.0 if parsing fails. It returns null when data is
 * missing or too short. Otherwise it smooths the series with an exponentially weighted moving
 * average and returns its slope times a factor.
 */
package com.huawei.cloudsop.networkalgorithmcbb.optical.udafs.ots;

import com.google.common.collect.Lists;
import com.huawei.cloudsop.networkalgorithmcbb.common.UdafCommonMethod;
import com.huawei.cloudsop.networkalgorithmcbb.optical.algorithms.AlgorithmForLightPerformance;
import com.huawei.cloudsop.networkalgorithmcbb.optical.algorithms.ManualParasParser;
import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * 光端口，发光功率趋势特征分析，计算斜率
 */
@TQLOperator(name = "NIcalcTrendFeatureForOts", type = OperatorType.SPARK)
public class TrendFeatureForOts extends UdafCommonMethod {
    /**
     * 序列化id
     */
    private static final long serialVersionUID = 6139020617511386798L;

    @Override
    public StructType inputSchema() {
        // Input columns by position: 0 the reading, 1 its timestamp, 2 the parameter string, 3 the
        // separator string handed with it to the parser; every method below reads them by these
        // indices.
        List<StructField> fields = Lists.newArrayList();
        fields.add(DataTypes.createStructField("valueTFOts", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("timeIdTFOts", DataTypes.LongType, true));
        fields.add(DataTypes.createStructField("manualParasTFOts", DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("splitRexMTFOts", DataTypes.StringType, true));
        return DataTypes.createStructType(fields);
    }

    @Override
    public StructType bufferSchema() {
        List<StructField> fields = Lists.newArrayList();
        fields.add(DataTypes.createStructField("dataListTFOts", DataTypes.createArrayType(DataTypes.DoubleType, true),
                true));
        fields.add(
                DataTypes.createStructField("timeListTFOts", DataTypes.createArrayType(DataTypes.LongType, true), true));
        fields.add(DataTypes.createStructField("manualParasTFOts", DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("splitRexMTFOts", DataTypes.StringType, true));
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
    public void initialize(MutableAggregationBuffer otsTFBuffer) {
        // Starting with empty lists means a group with no usable row reaches evaluate with empty
        // lists, which returns null there.
        otsTFBuffer.update(0, new ArrayList<Double>());
        otsTFBuffer.update(1, new ArrayList<Long>());
        otsTFBuffer.update(2, "");
        otsTFBuffer.update(3, "");
    }

    @Override
    public void update(MutableAggregationBuffer otsTFBuffer, Row data) {

        // A row joins the series only when both its reading and its timestamp pass the check, so
        // the two lists always grow together and each reading stays at the same index as its time.
        if (isRowDataEffective(data, 0) && isRowDataEffective(data, 1)) {
            // The buffer's list is copied into a new ArrayList, extended and written back, since
            // the buffer is changed only through update.
            List<Double> tempValues = new ArrayList<>(otsTFBuffer.getList(0));
            tempValues.add(data.getDouble(0));
            otsTFBuffer.update(0, tempValues);
            List<Long> tempTimes = new ArrayList<>(otsTFBuffer.getList(1));
            tempTimes.add(data.getLong(1));
            otsTFBuffer.update(1, tempTimes);
        }
        // A non-blank string replaces the stored one, so the latest row carrying it wins and rows
        // without it keep the earlier value.
        if (!StringUtils.isBlank(data.getString(2))) {
            otsTFBuffer.update(2, data.getString(2));
        }
        if (!StringUtils.isBlank(data.getString(3))) {
            otsTFBuffer.update(3, data.getString(3));
        }
    }

    @Override
    public void merge(MutableAggregationBuffer otsTFBuffer, Row otsTFBufferMerge) {
        // Partial series are joined by appending the other buffer's readings and times in the same
        // order, which keeps the pairs aligned.
        if (!otsTFBufferMerge.isNullAt(0) && !otsTFBufferMerge.isNullAt(1)) {
            List<Double> incrementalData = new ArrayList<>(otsTFBuffer.getList(0));
            incrementalData.addAll(otsTFBufferMerge.getList(0));
            otsTFBuffer.update(0, incrementalData);

            List<Long> incrementalData1 = new ArrayList<>(otsTFBuffer.getList(1));
            incrementalData1.addAll(otsTFBufferMerge.getList(1));
            otsTFBuffer.update(1, incrementalData1);
        }
        if (!StringUtils.isBlank(otsTFBufferMerge.getString(2))) {
            otsTFBuffer.update(2, otsTFBufferMerge.getString(2));
        }
        if (!StringUtils.isBlank(otsTFBufferMerge.getString(3))) {
            otsTFBuffer.update(3, otsTFBufferMerge.getString(3));
        }
    }

    /**
     * 返回趋势特征（斜率）
     *
     * @param otsTFBuffer 发光功率数据
     * @return Object 参数解析失败时输出-2，数据不满足要求时输出null，正常时输出计算结果
     */
    @Override
    public Object evaluate(Row otsTFBuffer) {

        // Parsing is checked before the data, so a bad parameter string gives -2.0 even for a
        // group that has readings.
        List<Double> manualParas = ManualParasParser.getManualParas(otsTFBuffer.getString(2), otsTFBuffer.getString(3));

        if (null == manualParas) {
            return -2D;
        }

        // 参与运算的参数起始位置
        int scoreParasLength = manualParas.get(0).intValue() + 4;
        // The first parsed number plus 4 is where the parameters used here start; for example a
        // leading 3 puts params at index 7, so params.get(6) is manualParas.get(13).
        List<Double> params = manualParas.subList(scoreParasLength, manualParas.size());

        if (null == otsTFBuffer.getList(0) || otsTFBuffer.getList(0).size() == 0 || null == otsTFBuffer.getList(1)
                || otsTFBuffer.getList(1).size() == 0 || StringUtils.isBlank(otsTFBuffer.getString(2))
                || StringUtils.isBlank(otsTFBuffer.getString(3))) {
            return null;
        } else {
            // 最小计算长度
            Double thresholdLen = params.get(6);

            List<Double> values = new ArrayList<>(otsTFBuffer.getList(0));
            List<Long> times = new ArrayList<>(otsTFBuffer.getList(1));
            // params.get(6) is the minimum number of points, compared as a double: with 5.0, four
            // points return null and five go on to smoothing.
            if (values.size() < thresholdLen || times.size() < thresholdLen) {
                return null;
            } else {
                // 指数加权移动平均
                Double alpha = params.get(1);
                // params.get(1) is the smoothing weight and params.get(2), truncated to an int,
                // the round argument; params.get(3) later scales the slope.
                Integer round = params.get(2).intValue();
                List<Double> filterValues = AlgorithmForLightPerformance.expWeightedMovingAve(values, times, alpha,
                        round);

                // 计算斜率
                return AlgorithmForLightPerformance.calcSlope(filterValues) * params.get(3);
            }
        }
    }
}
