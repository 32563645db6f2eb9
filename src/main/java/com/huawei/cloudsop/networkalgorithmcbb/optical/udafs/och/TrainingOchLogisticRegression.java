/*
 * A Spark aggregate that trains a logistic regression over the rows of a group and returns its
 * weights as one string. Buffer lists 0 to 7 each take one float per accepted row, so a given
 * index in every list refers to the same row. Slot 10 collects the distinct values of column 7,
 * and slots 8 and 9 keep the last non-blank parameter string and separator. evaluate validates the
 * buffer, rebuilds one eight-value row per index and passes the rows and the sorted classes to
 * AlgorithmForLRTraining. It then joins the weights with the separator. Each failure is returned
 * as a text message in place of weights.
 */
package com.huawei.cloudsop.networkalgorithmcbb.optical.udafs.och;

import com.google.common.collect.Lists;
import com.huawei.cloudsop.networkalgorithmcbb.common.UdafCommonMethod;
import com.huawei.cloudsop.networkalgorithmcbb.optical.algorithms.AlgorithmForLRTraining;
import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.util.ArrayList;
import java.util.Collections;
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
 * Registered as the SQL operator NItrainingOchLogisticRegression, run on Spark.
 */
@TQLOperator(name = "NItrainingOchLogisticRegression", type = OperatorType.SPARK)
public class TrainingOchLogisticRegression extends UdafCommonMethod {
    private static final long serialVersionUID = 7030845485426376897L;

    /**
     * manual_paras must split into exactly this many parts: the class count, a value parsed as
     * Integer and a value parsed as Float, both passed on to training.
     */
    private static final int MANUAL_PARAS_LENGTH = 3;

    /**
     * Columns 0 to 7 are read by index into buffer lists 0 to 7 of the same index, and column 7
     * also supplies the class label, so this order must match bufferSchema.
     */
    @Override
    public StructType inputSchema() {
        List<StructField> fields = Lists.newArrayList();
        fields.add(DataTypes.createStructField("trend_value", DataTypes.FloatType, true));
        fields.add(DataTypes.createStructField("trend_value_short", DataTypes.FloatType, true));
        fields.add(DataTypes.createStructField("dev_avg", DataTypes.FloatType, true));
        fields.add(DataTypes.createStructField("dev_min", DataTypes.FloatType, true));
        fields.add(DataTypes.createStructField("thr_avg", DataTypes.FloatType, true));
        fields.add(DataTypes.createStructField("thr_min", DataTypes.FloatType, true));
        fields.add(DataTypes.createStructField("fault_time", DataTypes.FloatType, true));
        fields.add(DataTypes.createStructField("label", DataTypes.FloatType, true));
        fields.add(DataTypes.createStructField("manual_paras", DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("split_rex", DataTypes.StringType, true));
        return DataTypes.createStructType(fields);
    }

    /**
     * Slots 0 to 7 mirror input columns 0 to 7, 8 and 9 hold the strings, and 10 holds the
     * distinct labels; these indexes are hard-coded in every method below.
     */
    @Override
    public StructType bufferSchema() {
        List<StructField> fields = Lists.newArrayList();
        fields.add(DataTypes.createStructField("ochTrendValueList",
                DataTypes.createArrayType(DataTypes.FloatType, true), true));
        fields.add(DataTypes.createStructField("ochTrendValueShortList",
                DataTypes.createArrayType(DataTypes.FloatType, true), true));
        fields.add(DataTypes.createStructField("ochDevAvgList", DataTypes.createArrayType(DataTypes.FloatType, true),
                true));
        fields.add(DataTypes.createStructField("ochDevMinList", DataTypes.createArrayType(DataTypes.FloatType, true),
                true));
        fields.add(DataTypes.createStructField("ochThrAvgList", DataTypes.createArrayType(DataTypes.FloatType, true),
                true));
        fields.add(DataTypes.createStructField("ochThrMinList", DataTypes.createArrayType(DataTypes.FloatType, true),
                true));
        fields.add(DataTypes.createStructField("ochFaultTimeList", DataTypes.createArrayType(DataTypes.FloatType, true),
                true));
        fields.add(DataTypes.createStructField("ochLabelList", DataTypes.createArrayType(DataTypes.FloatType, true),
                true));
        fields.add(DataTypes.createStructField("manual_parasOchLr", DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("split_rexOchLr", DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("classes", DataTypes.createArrayType(DataTypes.FloatType, true), true));
        return DataTypes.createStructType(fields);
    }

    /**
     * Output is text, either the joined weights or an error message.
     */
    @Override
    public DataType dataType() {
        return DataTypes.StringType;
    }

    @Override
    public boolean deterministic() {
        return true;
    }

    /**
     * Lists start empty, not null, so update and merge can copy them without null checks; empty
     * strings count as blank, so the first non-blank value replaces them.
     */
    @Override
    public void initialize(MutableAggregationBuffer ochTrainingBuffer) {
        ochTrainingBuffer.update(0, new ArrayList<>());
        ochTrainingBuffer.update(1, new ArrayList<>());
        ochTrainingBuffer.update(2, new ArrayList<>());
        ochTrainingBuffer.update(3, new ArrayList<>());
        ochTrainingBuffer.update(4, new ArrayList<>());
        ochTrainingBuffer.update(5, new ArrayList<>());
        ochTrainingBuffer.update(6, new ArrayList<>());
        ochTrainingBuffer.update(7, new ArrayList<>());
        ochTrainingBuffer.update(8, "");
        ochTrainingBuffer.update(9, "");
        ochTrainingBuffer.update(10, new ArrayList<>());
    }

    @Override
    public void update(MutableAggregationBuffer ochTrainingBuffer, Row data) {
        // A row is kept only if all eight numeric columns pass; one bad column drops the whole row
        // from every list, which keeps the lists aligned by index.
        if (checkInputs(data)) {
            updateBuffer(ochTrainingBuffer, data, 0);
            updateBuffer(ochTrainingBuffer, data, 1);
            updateBuffer(ochTrainingBuffer, data, 2);
            updateBuffer(ochTrainingBuffer, data, 3);
            updateBuffer(ochTrainingBuffer, data, 4);
            updateBuffer(ochTrainingBuffer, data, 5);
            updateBuffer(ochTrainingBuffer, data, 6);
            updateBuffer(ochTrainingBuffer, data, 7);

            // The label is added only when not already present, so labels 1.0, 0.0, 1.0 leave
            // classes as [1.0, 0.0].
            Float classLabel = data.getFloat(7);
            List<Float> classes = new ArrayList<>(ochTrainingBuffer.getList(10));
            if (!classes.contains(classLabel)) {
                classes.add(classLabel);
            }
            ochTrainingBuffer.update(10, classes);
        }
        // Parameter strings are taken even from rows whose numbers were rejected, and the last
        // non-blank value seen wins.
        if (!StringUtils.isBlank(data.getString(8))) {
            ochTrainingBuffer.update(8, data.getString(8));
        }
        if (!StringUtils.isBlank(data.getString(9))) {
            ochTrainingBuffer.update(9, data.getString(9));
        }
    }

    @Override
    public void merge(MutableAggregationBuffer ochTrainingBuffer, Row ochTrainingBufferMerge) {
        // If any list in the incoming buffer is null its numbers are skipped, but its parameter
        // strings are still taken below.
        if (checkBuffer(ochTrainingBufferMerge)) {
            mergeBuffer(ochTrainingBuffer, ochTrainingBufferMerge, 0);
            mergeBuffer(ochTrainingBuffer, ochTrainingBufferMerge, 1);
            mergeBuffer(ochTrainingBuffer, ochTrainingBufferMerge, 2);
            mergeBuffer(ochTrainingBuffer, ochTrainingBufferMerge, 3);
            mergeBuffer(ochTrainingBuffer, ochTrainingBufferMerge, 4);
            mergeBuffer(ochTrainingBuffer, ochTrainingBufferMerge, 5);
            mergeBuffer(ochTrainingBuffer, ochTrainingBufferMerge, 6);
            mergeBuffer(ochTrainingBuffer, ochTrainingBufferMerge, 7);
            // Classes are kept once each, as in update.
            mergeDistinct(ochTrainingBuffer, ochTrainingBufferMerge, 10);
        }
        // A non-blank incoming string overwrites this buffer's, so differing values across
        // partitions resolve by merge order.
        if (!StringUtils.isBlank(ochTrainingBufferMerge.getString(8))) {
            ochTrainingBuffer.update(8, ochTrainingBufferMerge.getString(8));
        }
        if (!StringUtils.isBlank(ochTrainingBufferMerge.getString(9))) {
            ochTrainingBuffer.update(9, ochTrainingBufferMerge.getString(9));
        }
    }

    @Override
    public Object evaluate(Row buffer) {
        // Checks run in order: empty lists, then a malformed parameter string, then a class-count
        // mismatch; the first failure decides the message.
        if (!checkTrainingData(buffer)) {
            return "Training data error";
        }
        if (!checkManualData(buffer)) {
            return "Manual params error";
        }

        List<Float> classes = new ArrayList<>(buffer.getList(10));
        String manualParas = buffer.getString(8);
        String splitRex = buffer.getString(9);
        // String.split treats the separator as a regular expression, here and in checkManualData,
        // so characters such as '|' or '.' act as regex syntax rather than literal text.
        String[] paras = manualParas.split(splitRex);
        // Example: "2,100,0.5" with "," needs exactly two distinct labels; data with three
        // distinct labels returns the mismatch message.
        if (classes.size() != Integer.parseInt(paras[0])) {
            return "Classes' number of training data is different with the configured classes number";
        }

        List<Float> trendValueList = new ArrayList<>(buffer.getList(0));
        List<Float> trendValueShortList = new ArrayList<>(buffer.getList(1));
        List<Float> devAvgList = new ArrayList<>(buffer.getList(2));
        List<Float> devMinList = new ArrayList<>(buffer.getList(3));
        List<Float> thrAvgList = new ArrayList<>(buffer.getList(4));
        List<Float> thrMinList = new ArrayList<>(buffer.getList(5));
        List<Float> faultTimeList = new ArrayList<>(buffer.getList(6));
        List<Float> labelList = new ArrayList<>(buffer.getList(7));

        // Row k becomes eight values in input column order with the label last; this relies on the
        // eight lists being the same length, which update and merge maintain.
        List<List<Float>> features = new ArrayList<>();
        for (int k = 0; k < trendValueList.size(); k++) {
            List<Float> feature = new ArrayList<>();
            feature.add(trendValueList.get(k));
            feature.add(trendValueShortList.get(k));
            feature.add(devAvgList.get(k));
            feature.add(devMinList.get(k));
            feature.add(thrAvgList.get(k));
            feature.add(thrMinList.get(k));
            feature.add(faultTimeList.get(k));
            feature.add(labelList.get(k));
            features.add(feature);
        }

        // Classes are sorted so that training receives them in ascending order and the weights are
        // written out in that same order.
        Collections.sort(classes);
        // Integer.valueOf and Float.valueOf do not fail here, because checkManualData already
        // matched paras[1] and paras[2] against digit patterns.
        Map<Float, List<Float>> weights = AlgorithmForLRTraining.trainingLogisticRegression(features, Integer.valueOf(
                paras[1]), Float.valueOf(paras[2]), classes);
        if (MapUtils.isEmpty(weights)) {
            return "Weights value is null";
        } else {
            // Example: classes [0.0, 1.0], weights {0.0: [0.5, 0.2], 1.0: [0.1, 0.3]} and
            // separator "," give "0.5,0.2,0.1,0.3" once the final separator is dropped.
            StringBuilder weightString = new StringBuilder();
            for (Float classOne : classes) {
                List<Float> weight = weights.get(classOne);
                for (Float w : weight) {
                    weightString.append(w).append(splitRex);
                }
            }
            // Every weight, the last included, is followed by the separator, so the final
            // separator's length is cut off.
            int stringLength = weightString.length();
            // The length is zero when the map is not empty but every class's weight list is empty.
            if (stringLength == 0) {
                return "Weights value are not available";
            }
            return weightString.toString().substring(0, stringLength - splitRex.length());
        }
    }

    /**
     * False if any numeric list or the class list is empty; with update's all-or-nothing rule, one
     * empty list means no rows were accepted.
     */
    private boolean checkTrainingData(Row buffer) {
        return !(buffer.getList(0).isEmpty() || buffer.getList(1).isEmpty() || buffer.getList(2).isEmpty()
                || buffer.getList(3).isEmpty() || buffer.getList(4).isEmpty() || buffer.getList(5).isEmpty()
                || buffer.getList(6).isEmpty() || buffer.getList(7).isEmpty() || buffer.getList(10).isEmpty());
    }

    /**
     * Example: "2,100,0.01" with "," passes; "2,100" fails on part count, "2,x,0.01" fails the
     * second pattern, and "2,100,.5" fails the third because it needs a leading digit.
     */
    private boolean checkManualData(Row buffer) {
        if (StringUtils.isBlank(buffer.getString(8)) || StringUtils.isBlank(buffer.getString(9))) {
            return false;
        }
        String[] paras = buffer.getString(8).split(buffer.getString(9));
        if (paras.length != MANUAL_PARAS_LENGTH) {
            return false;
        }
        // The first two parts must be plain digits. The third must be digits with an optional
        // decimal point and fraction.
        return paras[0].matches("^[0-9]+$") && paras[1].matches("^[0-9]+$")
                && paras[2].matches("^[0-9]+(\\.[0-9]{0,})?$");
    }

    /**
     * All eight numeric columns must pass isRowDataEffective; columns 8 and 9 are handled
     * separately in update.
     */
    private boolean checkInputs(Row data) {
        return isRowDataEffective(data, 0) && isRowDataEffective(data, 1) && isRowDataEffective(data, 2)
                && isRowDataEffective(data, 3) && isRowDataEffective(data, 4) && isRowDataEffective(data, 5)
                && isRowDataEffective(data, 6) && isRowDataEffective(data, 7);
    }

    /**
     * True only when every list slot, including classes, is non-null in the incoming buffer.
     */
    private boolean checkBuffer(Row buffer) {
        return !(buffer.isNullAt(0) || buffer.isNullAt(1) || buffer.isNullAt(2) || buffer.isNullAt(3)
                || buffer.isNullAt(4) || buffer.isNullAt(5) || buffer.isNullAt(6) || buffer.isNullAt(7)
                || buffer.isNullAt(10));
    }

    /**
     * The incoming list is appended after this buffer's list, and the same order is used for all
     * eight lists, so index alignment survives the merge.
     */
    private void mergeBuffer(MutableAggregationBuffer buffer1, Row buffer2, int index) {
        List<Float> bufferList = new ArrayList<>(buffer1.getList(index));
        bufferList.addAll(buffer2.getList(index));
        buffer1.update(index, bufferList);
    }

    /**
     * Appends input column index to the buffer slot of the same index; this works only because
     * input columns 0 to 7 and buffer slots 0 to 7 share their positions.
     */
    private void updateBuffer(MutableAggregationBuffer buffer, Row data, int index) {
        List<Float> bufferList = new ArrayList<>(buffer.getList(index));
        bufferList.add(data.getFloat(index));
        buffer.update(index, bufferList);
    }
}
