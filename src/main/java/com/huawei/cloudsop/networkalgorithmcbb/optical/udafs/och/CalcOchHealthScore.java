/*
 * Computes one rounded health score per group of rows as a Spark user-defined aggregate. update
 * collects per-row fec, fecAft, light power and time readings into four index-aligned buffer
 * lists, and keeps the latest non-blank parameter strings and the latest accepted expert
 * threshold. merge combines partial buffers the same way. evaluate parses the manual parameters
 * and uses their first element to read the training parameters. It then derives features and a
 * fecAft figure, turns the features into category probabilities and combines them into a score.
 * Each failing stage returns its own negative code instead of a score.
 */
package com.huawei.cloudsop.networkalgorithmcbb.optical.udafs.och;

import com.google.common.collect.Lists;
import com.huawei.cloudsop.networkalgorithmcbb.common.UdafCommonMethod;
import com.huawei.cloudsop.networkalgorithmcbb.optical.algorithms.AlgorithmForOchRunning;
import com.huawei.cloudsop.networkalgorithmcbb.optical.algorithms.AlgorithmForScore;
import com.huawei.cloudsop.networkalgorithmcbb.optical.algorithms.ManualParasParser;
import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

@TQLOperator(name = "NIcalcOchHealthScore", type = OperatorType.SPARK)
public class CalcOchHealthScore extends UdafCommonMethod {
    private static final long serialVersionUID = -506079491742016708L;

    /**
     * Stored in place of a fec reading of exactly zero. This happens in update only; merge appends
     * partial lists unchanged, so each row is substituted once.
     */
    private static final Double DEFAULT_FEC = 13d;

    @Override
    public StructType inputSchema() {
        // Field positions fix the indices update reads: 0 to 3 are the readings, 4 to 7 the
        // parameter strings, and 8 the threshold.
        List<StructField> fields = Lists.newArrayList();
        fields.add(DataTypes.createStructField("fec",DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("fecAft",DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("lightPower",DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("timeid",DataTypes.LongType, true));
        fields.add(DataTypes.createStructField("trainingParas",DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("splitRexT",DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("manualParas",DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("splitRexM",DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("expertThreshold",DataTypes.DoubleType, true));
        return DataTypes.createStructType(fields);
    }

    @Override
    public StructType bufferSchema() {
        // Mirrors the input layout slot by slot, with the four readings widened to arrays.
        // initialize, update, merge and evaluate all address these slots by index, so adding or
        // reordering a field means changing all of them together.
        List<StructField> fields = Lists.newArrayList();
        fields.add(DataTypes.createStructField("fecList",DataTypes.createArrayType(DataTypes.DoubleType,true), true));
        fields.add(DataTypes.createStructField("fecAftList",DataTypes.createArrayType(DataTypes.DoubleType,true), true));
        fields.add(DataTypes.createStructField("lightList",DataTypes.createArrayType(DataTypes.DoubleType,true), true));
        fields.add(DataTypes.createStructField("timeList",DataTypes.createArrayType(DataTypes.LongType,true), true));
        fields.add(DataTypes.createStructField("trainingParas",DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("splitRexT",DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("manualParas",DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("splitRexM",DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("expertThreshold",DataTypes.DoubleType, true));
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
    public void initialize(MutableAggregationBuffer ochHealthBuffer) {
        // Lists start empty and strings start empty. The threshold starts at 0, so evaluate reads
        // 0 if no row ever supplied an accepted one.
        ochHealthBuffer.update(0, new ArrayList<>());
        ochHealthBuffer.update(1, new ArrayList<>());
        ochHealthBuffer.update(2, new ArrayList<>());
        ochHealthBuffer.update(3, new ArrayList<>());
        ochHealthBuffer.update(4, "");
        ochHealthBuffer.update(5, "");
        ochHealthBuffer.update(6, "");
        ochHealthBuffer.update(7, "");
        ochHealthBuffer.update(8, 0d);
    }

    @Override
    public void update(MutableAggregationBuffer buffer, Row data) {
        // Readings are added only when all four reading fields pass isRowDataEffective, so the
        // four lists grow together and index i of each refers to the same row. A row failing any
        // check still contributes its parameter strings and threshold below.
        if (isRowDataEffective(data, 0) && isRowDataEffective(data, 1)
                && isRowDataEffective(data, 2) && isRowDataEffective(data, 3)) {
            // Row.getList returns a Scala-backed view that does not support add, so each list is
            // copied, extended and written back.
            List<Double> tempFec = new ArrayList<>(buffer.getList(0));
            // Example: a fec of 0.0 is stored as 13.0, while 7.5 is stored as 7.5.
            if (data.getDouble(0) == 0d) {
                tempFec.add(DEFAULT_FEC);
            } else {
                tempFec.add(data.getDouble(0));
            }
            buffer.update(0, tempFec);
            List<Double> tempFecAfter = new ArrayList<>(buffer.getList(1));
            tempFecAfter.add(data.getDouble(1));
            buffer.update(1, tempFecAfter);
            List<Double> tempLightPower = new ArrayList<>(buffer.getList(2));
            tempLightPower.add(data.getDouble(2));
            buffer.update(2, tempLightPower);
            List<Long> tempTimes = new ArrayList<>(buffer.getList(3));
            tempTimes.add(data.getLong(3));
            buffer.update(3, tempTimes);
        }
        // A later non-blank string overwrites an earlier one. If rows carry differing values, the
        // kept value depends on the order in which Spark feeds rows and partitions.
        if (!StringUtils.isBlank(data.getString(4))) {
            buffer.update(4, data.getString(4));
        }
        if (!StringUtils.isBlank(data.getString(5))) {
            buffer.update(5, data.getString(5));
        }
        if (!StringUtils.isBlank(data.getString(6))) {
            buffer.update(6, data.getString(6));
        }
        if (!StringUtils.isBlank(data.getString(7))) {
            buffer.update(7, data.getString(7));
        }
        // Without an accepted value, the threshold keeps the previous or initial 0.
        if (isRowDataEffective(data, 8)) {
            buffer.update(8, data.getDouble(8));
        }
    }

    /**
     * Appends the other buffer's list at index onto this buffer's list; a null slot in the other
     * buffer leaves this one unchanged. It is used for all four reading slots, including the long
     * time list, which passes through the untyped list copy unchanged.
     */
    private void ochHealthBufferMerge(MutableAggregationBuffer ochHealthBuffer,
                                      Row ochHealthBufferMerge, int index) {
        if (!(ochHealthBufferMerge.isNullAt(index))) {
            List<Double> incrementalData = new ArrayList<>(ochHealthBuffer.getList(index));
            incrementalData.addAll(ochHealthBufferMerge.getList(index));
            ochHealthBuffer.update(index, incrementalData);
        }
    }

    @Override
    public void merge(MutableAggregationBuffer ochHealthBuffer, Row ochHealthBufferMerge) {
        // Concatenating every reading slot in the same buffer order preserves the row alignment
        // that update sets up.
        int[] ochHealthBufferMergeNum = {0, 1, 2, 3};
        for (int slot : ochHealthBufferMergeNum) {
            ochHealthBufferMerge(ochHealthBuffer, ochHealthBufferMerge, slot);
        }
        // As in update, a non-blank string and an accepted threshold replace the current ones.
        int[] parameterAssignmentNum = { 4, 5, 6, 7 };
        for (int slot : parameterAssignmentNum) {
            if (!StringUtils.isBlank(ochHealthBufferMerge.getString(slot))) {
                ochHealthBuffer.update(slot, ochHealthBufferMerge.getString(slot));
            }
        }
        if (isRowDataEffective(ochHealthBufferMerge, 8)) {
            ochHealthBuffer.update(8, ochHealthBufferMerge.getDouble(8));
        }
    }

    @Override
    public Object evaluate(Row buffer) {
        // Manual parameters are parsed first because their first element is needed to read the
        // training parameters; a null parse gives -2.
        List<Double> manualParas = ManualParasParser.getManualParas(buffer.getString(6),
                buffer.getString(7));
        if (null == manualParas) {
            return -2d;
        }
        Map<String, Map<String, Double>> trainingParas =
                AlgorithmForOchRunning.getTrainingParas(buffer.getString(4),
                        buffer.getString(5),
                        manualParas.get(0).intValue());
        if (null == trainingParas) {
            return -3d;
        }
        List<Double> fecList = new ArrayList<>(buffer.getList(0));
        List<Double> lightList = new ArrayList<>(buffer.getList(2));
        List<Long> timeList = new ArrayList<>(buffer.getList(3));
        // Reads 0.0 when no accepted threshold reached the buffer.
        Double expertThreshold = buffer.getDouble(8);
        // The fec, light and time lists are passed index-aligned, and the fecAft list is paired
        // with the same time list below. A null from either step gives -1.
        Map<String, Double> features = AlgorithmForOchRunning.calcFeatures(fecList, lightList,
                timeList, manualParas, expertThreshold);
        if (null == features) {
            return -1d;
        }
        List<Double> fecAftList = new ArrayList<>(buffer.getList(1));
        Double fecAfter = AlgorithmForOchRunning.calcFecAfter(fecAftList, timeList);
        if (null == fecAfter) {
            return -1d;
        }
        // An empty or null probability map and a null score both give -4, so -4 alone does not say
        // which step failed.
        Map<String, Double> categoryProbability = AlgorithmForScore.calcCategoryProbability(
                features, trainingParas);
        if (MapUtils.isEmpty(categoryProbability)) {
            return -4d;
        }
        Double healthScore = AlgorithmForOchRunning.getHealthScore(fecAfter, manualParas,
                categoryProbability);
        if (null == healthScore) {
            return -4d;
        }
        // Math.round yields a long, cast back to double to match dataType. For example, 86.5
        // becomes 87.0 and 86.4 becomes 86.0.
        return (double) Math.round(healthScore);
    }
}
