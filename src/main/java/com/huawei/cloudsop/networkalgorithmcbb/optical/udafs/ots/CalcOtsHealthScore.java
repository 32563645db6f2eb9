/*
 * Aggregates, per group, optical power and decay samples with their timestamps, plus the latest
 * non-blank training and manual parameter strings, and then scores the group's health as a rounded
 * double. Spark calls initialize, then update for each input row and merge across partial buffers,
 * and evaluate reads the final buffer. The three sample lists grow together, so index k in each
 * list describes one sample. Each of the four string slots holds the non-blank value written last.
 * evaluate parses the manual parameters first, because their leading count is needed to read the
 * training parameters, and it returns a negative code when any step yields nothing.
 */
package com.huawei.cloudsop.networkalgorithmcbb.optical.udafs.ots;

import com.google.common.collect.Lists;
import com.huawei.cloudsop.networkalgorithmcbb.common.UdafCommonMethod;
import com.huawei.cloudsop.networkalgorithmcbb.optical.algorithms.AlgorithmForOtsRunning;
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

/**
 * Optical Transport Section health score calc.
 *
 */
@TQLOperator(
        name = "NIcalcOtsHealthScore",
        type = OperatorType.SPARK)
public class CalcOtsHealthScore extends UdafCommonMethod {
    private static final long serialVersionUID = -1192907850245408241L;

    /**
     * There are seven nullable input columns: two doubles for the sample, a long timestamp, and
     * two parameter strings, each followed by a second string that is passed with it to its
     * parser. update reads them by position 0 to 6.
     */
    @Override
    public StructType inputSchema() {
        List<StructField> inputFields = Lists.newArrayList();

        inputFields.add(DataTypes.createStructField("opticalPower", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("opticalDecay", DataTypes.DoubleType, true));
        inputFields.add(DataTypes.createStructField("timeid", DataTypes.LongType, true));
        inputFields.add(DataTypes.createStructField("trainingParas", DataTypes.StringType, true));
        inputFields.add(DataTypes.createStructField("splitRexT", DataTypes.StringType, true));
        inputFields.add(DataTypes.createStructField("manualParas", DataTypes.StringType, true));
        inputFields.add(DataTypes.createStructField("splitRexM", DataTypes.StringType, true));

        return DataTypes.createStructType(inputFields);
    }

    /**
     * Slots 0 to 2 hold the sample lists, and slots 3 to 6 copy the four input strings from the
     * same positions, so input index 3 goes to buffer index 3, and so on.
     */
    @Override
    public StructType bufferSchema() {
        List<StructField> bufferFields = Lists.newArrayList();

        // the sequence of opticalPowerList & opticalDecayList & timeList must match
        bufferFields.add(DataTypes.createStructField("opticalPowerList",
                DataTypes.createArrayType(DataTypes.DoubleType, true), true));
        bufferFields.add(DataTypes.createStructField("opticalDecayList",
                DataTypes.createArrayType(DataTypes.DoubleType, true), true));
        bufferFields.add(DataTypes.createStructField("timeList",
                DataTypes.createArrayType(DataTypes.LongType, true), true));

        bufferFields.add(DataTypes.createStructField("trainingParasOtsHealth", DataTypes.StringType, true));
        bufferFields.add(DataTypes.createStructField("splitRexTOtsHealth", DataTypes.StringType, true));

        bufferFields.add(DataTypes.createStructField("manualParasOtsHealth", DataTypes.StringType, true));
        bufferFields.add(DataTypes.createStructField("splitRexMOtsHealth", DataTypes.StringType, true));

        return DataTypes.createStructType(bufferFields);
    }

    @Override
    public DataType dataType() {
        return DataTypes.DoubleType;
    }

    @Override
    public boolean deterministic() {
        return true;
    }

    /**
     * Lists start empty and strings start as empty strings rather than null, so update and merge
     * can copy slots 0 to 2 without meeting a null list on the first row.
     */
    @Override
    public void initialize(MutableAggregationBuffer otsHealthBuffer) {
        otsHealthBuffer.update(0, new ArrayList<>());
        otsHealthBuffer.update(1, new ArrayList<>());
        otsHealthBuffer.update(2, new ArrayList<>());

        otsHealthBuffer.update(3, "");
        otsHealthBuffer.update(4, "");

        otsHealthBuffer.update(5, "");
        otsHealthBuffer.update(6, "");
    }

    @Override
    public void update(MutableAggregationBuffer buffer, Row data) {
        // A sample is kept only when isRowDataEffective accepts power, decay and time together, so
        // a row lacking one of them adds to none of the three lists and their lengths stay equal.
        if (isRowDataEffective(data, 0) && isRowDataEffective(data, 1) && isRowDataEffective(data, 2)) {
            // A mutable copy of the current slot is extended and then written back with update,
            // since the buffer is changed only through update.
            List<Double> tempOpticalPower = new ArrayList<>(buffer.getList(0));
            tempOpticalPower.add(data.getDouble(0));
            buffer.update(0, tempOpticalPower);

            List<Double> tempOpticalDecay = new ArrayList<>(buffer.getList(1));
            tempOpticalDecay.add(data.getDouble(1));
            buffer.update(1, tempOpticalDecay);

            List<Long> tempTimes = new ArrayList<>(buffer.getList(2));
            tempTimes.add(data.getLong(2));
            buffer.update(2, tempTimes);
        }

        // Parameter strings are read from every row, including rows whose sample was dropped; a
        // blank value never overwrites an earlier one, so the last non-blank string seen wins.
        if (!StringUtils.isBlank(data.getString(3))) {
            buffer.update(3, data.getString(3));
        }
        if (!StringUtils.isBlank(data.getString(4))) {
            buffer.update(4, data.getString(4));
        }

        if (!StringUtils.isBlank(data.getString(5))) {
            buffer.update(5, data.getString(5));
        }
        if (!StringUtils.isBlank(data.getString(6))) {
            buffer.update(6, data.getString(6));
        }
    }

    @Override
    public void merge(MutableAggregationBuffer otsHealthBuffer, Row otsHealthBufferMerge) {
        // Partial lists are concatenated with the current entries first and the incoming entries
        // after them, and slots 0 to 2 are appended the same way so that samples stay aligned
        // across the three lists.
        if (!otsHealthBufferMerge.isNullAt(0)) {
            List<Double> incrementalData = new ArrayList<>(otsHealthBuffer.getList(0));
            incrementalData.addAll(otsHealthBufferMerge.getList(0));
            otsHealthBuffer.update(0, incrementalData);
        }

        if (!otsHealthBufferMerge.isNullAt(1)) {
            List<Double> incrementalData = new ArrayList<>(otsHealthBuffer.getList(1));
            incrementalData.addAll(otsHealthBufferMerge.getList(1));
            otsHealthBuffer.update(1, incrementalData);
        }

        if (!otsHealthBufferMerge.isNullAt(2)) {
            List<Long> incrementalData = new ArrayList<>(otsHealthBuffer.getList(2));
            incrementalData.addAll(otsHealthBufferMerge.getList(2));
            otsHealthBuffer.update(2, incrementalData);
        }

        // The incoming buffer's non-blank strings replace the current ones, and its blank strings
        // leave them unchanged.
        if (!StringUtils.isBlank(otsHealthBufferMerge.getString(3))) {
            otsHealthBuffer.update(3, otsHealthBufferMerge.getString(3));
        }
        if (!StringUtils.isBlank(otsHealthBufferMerge.getString(4))) {
            otsHealthBuffer.update(4, otsHealthBufferMerge.getString(4));
        }

        if (!StringUtils.isBlank(otsHealthBufferMerge.getString(5))) {
            otsHealthBuffer.update(5, otsHealthBufferMerge.getString(5));
        }
        if (!StringUtils.isBlank(otsHealthBufferMerge.getString(6))) {
            otsHealthBuffer.update(6, otsHealthBufferMerge.getString(6));
        }
    }

    @Override
    public Object evaluate(Row buffer) {
        // The manual list must come first: its first element, truncated to int, is passed to
        // getTrainingParas. A null list gives -2.0 and null training parameters give -3.0.
        List<Double> manualParas = ManualParasParser.getManualParas(buffer.getString(5),
                buffer.getString(6));
        if (null == manualParas) {
            return -2.0;
        }
        Map<String, Map<String, Double>> trainingParas = AlgorithmForOtsRunning.getTrainingParas(
                buffer.getString(3), buffer.getString(4), manualParas.get(0).intValue());
        if (null == trainingParas) {
            return -3.0;
        }

        // The three lists are copied as parallel samples and handed together, along with the
        // manual parameters, to calcFeatures; a null feature map gives -1.0.
        List<Double> opticalPowerList = new ArrayList<>(buffer.getList(0));
        List<Double> opticalDecayList = new ArrayList<>(buffer.getList(1));
        List<Long> timeList = new ArrayList<>(buffer.getList(2));

        Map<String, Double> features = AlgorithmForOtsRunning.calcFeatures(opticalPowerList, opticalDecayList,
                timeList, manualParas);
        if (null == features) {
            return -1.0;
        }

        // The latest power is picked from the power list using the time list; a null result also
        // gives -1.0, the same code as a feature failure.
        Double opticalPower = AlgorithmForOtsRunning.calcLatestOpticalPower(opticalPowerList, timeList);
        if (null == opticalPower) {
            return -1.0;
        }

        // An empty or null probability map gives -4.0, the same code as a null score below.
        Map<String, Double> categoryProbability = AlgorithmForScore.calcCategoryProbability(features, trainingParas);
        if (MapUtils.isEmpty(categoryProbability)) {
            return -4.0;
        }
        // score parameters follow the leading count and the classification parameters
        int scoreParasLength = manualParas.get(0).intValue() + 4;
        // For example, with a leading count of 3, scoreParasLength is 7, so params starts at
        // manualParas index 7 and params.get(4) reads manualParas index 11. subList is a view over
        // manualParas, not a copy.
        List<Double> params = manualParas.subList(scoreParasLength, manualParas.size());
        Double opticalSensitivity = params.get(4);

        // The score is computed from the latest power, the sensitivity taken from the score
        // parameters, the full manual list and the category probabilities; a null score gives
        // -4.0.
        Double healthScore = AlgorithmForOtsRunning.getHealthScore(opticalPower,
                opticalSensitivity, manualParas, categoryProbability);
        if (null == healthScore) {
            return -4.0;
        }

        // Math.round returns a long, which is cast back to double to match dataType; for example,
        // 87.5 becomes 88.0 and 87.49 becomes 87.0.
        return (double) Math.round(healthScore);
    }
}
