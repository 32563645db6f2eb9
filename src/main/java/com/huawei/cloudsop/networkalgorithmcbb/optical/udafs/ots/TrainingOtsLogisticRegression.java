/*
 * Collects training rows of three float features and a float label, keeps each distinct label
 * once, and trains a logistic regression at evaluate, returning the learned weights as one string.
 * update stores a row only when all four floats are accepted, so the four lists stay parallel.
 * evaluate checks the data and the manual parameter string, which must split into a class count,
 * an iteration count and a learning rate, and it requires the number of distinct labels to equal
 * that count. The weights are joined per class in ascending label order using the separator
 * string, and any failure returns a message instead of weights.
 */
package com.huawei.cloudsop.networkalgorithmcbb.optical.udafs.ots;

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
 * Optical Transport Section Training Logistic Regression Algorithm.
 *
 */
@TQLOperator(
        name = "NItrainingOtsLogisticRegression",
        type = OperatorType.SPARK)
public class TrainingOtsLogisticRegression extends UdafCommonMethod {
    private static final long serialVersionUID = 2133840132801835257L;

    /**
     * This is the number of parts the manual string must split into; checkManualParas compares the
     * split length against it.
     */
    private static final int MANUAL_PARAS_LENGTH = 3;

    /**
     * There are six nullable columns: floats at positions 0 to 3, read with getFloat, with
     * position 3 as the label; then the manual parameter string, and the regex it is split with.
     */
    @Override
    public StructType inputSchema() {
        List<StructField> inputFields = Lists.newArrayList();

        inputFields.add(DataTypes.createStructField("trend_value", DataTypes.FloatType, true));
        inputFields.add(DataTypes.createStructField("trend_value_short", DataTypes.FloatType, true));
        inputFields.add(DataTypes.createStructField("thr_min", DataTypes.FloatType, true));

        inputFields.add(DataTypes.createStructField("label", DataTypes.FloatType, true));

        inputFields.add(DataTypes.createStructField("manual_paras", DataTypes.StringType, true));
        inputFields.add(DataTypes.createStructField("split_rex", DataTypes.StringType, true));

        return DataTypes.createStructType(inputFields);
    }

    /**
     * Slots 0 to 3 mirror input positions 0 to 3, so updateBuffer and mergeBuffer use one index
     * for both sides. Slots 4 and 5 hold the strings, and slot 6 holds the distinct labels.
     */
    @Override
    public StructType bufferSchema() {
        List<StructField> bufferFields = Lists.newArrayList();

        bufferFields.add(DataTypes.createStructField("otsTrendValueList",
                DataTypes.createArrayType(DataTypes.FloatType, true), true));
        bufferFields.add(DataTypes.createStructField("otsTrendValueShortList",
                DataTypes.createArrayType(DataTypes.FloatType, true), true));
        bufferFields.add(DataTypes.createStructField("otsThrMinList",
                DataTypes.createArrayType(DataTypes.FloatType, true), true));

        bufferFields.add(DataTypes.createStructField("otsLabelList",
                DataTypes.createArrayType(DataTypes.FloatType, true), true));

        bufferFields.add(DataTypes.createStructField("manual_parasTOtsLr", DataTypes.StringType, true));
        bufferFields.add(DataTypes.createStructField("split_rexTOtsLr", DataTypes.StringType, true));

        bufferFields.add(DataTypes.createStructField("classesTOtsLr",
                DataTypes.createArrayType(DataTypes.FloatType, true), true));
        return DataTypes.createStructType(bufferFields);
    }

    @Override
    public DataType dataType() {
        return DataTypes.StringType;
    }

    @Override
    public boolean deterministic() {
        return true;
    }

    /**
     * Empty lists let checkTrainingData report missing data through isEmpty instead of meeting
     * null, and the empty strings are rejected as blank by checkManualParas.
     */
    @Override
    public void initialize(MutableAggregationBuffer otsTrainingBuffer) {
        otsTrainingBuffer.update(0, new ArrayList<>());
        otsTrainingBuffer.update(1, new ArrayList<>());
        otsTrainingBuffer.update(2, new ArrayList<>());
        otsTrainingBuffer.update(3, new ArrayList<>());
        otsTrainingBuffer.update(4, "");
        otsTrainingBuffer.update(5, "");
        otsTrainingBuffer.update(6, new ArrayList<>());
    }

    @Override
    public void update(MutableAggregationBuffer otsTrainingBuffer, Row data) {
        // All four floats must pass or none is stored, so index k in each list forms one training
        // row.
        if (checkInputs(data)) {
            //otsTrendValueList
            updateBuffer(otsTrainingBuffer, data, 0);

            //otsTrendValueShortList
            updateBuffer(otsTrainingBuffer, data, 1);

            //otsThrMinList
            updateBuffer(otsTrainingBuffer, data, 2);

            //otsLabelList
            updateBuffer(otsTrainingBuffer, data, 3);

            //classesList
            Float classLabel = data.getFloat(3);
            // contains uses equals on boxed Floats, so a label already present is not added again.
            // Labels keep the order of first appearance here and are sorted only in evaluate.
            List<Float> classes = new ArrayList<>(otsTrainingBuffer.getList(6));
            if (!classes.contains(classLabel)) {
                classes.add(classLabel);
            }
            otsTrainingBuffer.update(6, classes);
        }

        // Strings are read even from rejected rows, and a blank value leaves the stored string
        // unchanged.
        if (!StringUtils.isBlank(data.getString(4))) {
            otsTrainingBuffer.update(4, data.getString(4));
        }
        if (!StringUtils.isBlank(data.getString(5))) {
            otsTrainingBuffer.update(5, data.getString(5));
        }
    }

    @Override
    public void merge(MutableAggregationBuffer otsTrainingBuffer, Row otsTrainingBufferMerge) {
        // Lists are merged only when all five list slots of the incoming buffer are non-null,
        // which keeps the four row lists the same length.
        if (checkBuffer(otsTrainingBufferMerge)) {
            //otsTrendValueList
            mergeBuffer(otsTrainingBuffer, otsTrainingBufferMerge, 0);

            //otsTrendValueShortList
            mergeBuffer(otsTrainingBuffer, otsTrainingBufferMerge, 1);

            //otsThrMinList
            mergeBuffer(otsTrainingBuffer, otsTrainingBufferMerge, 2);

            //otsLabelList
            mergeBuffer(otsTrainingBuffer, otsTrainingBufferMerge, 3);

            //classesList
            // Classes are kept once each, as in update.
            mergeDistinct(otsTrainingBuffer, otsTrainingBufferMerge, 6);

        }

        // A non-blank incoming string replaces the current one, and a blank one is ignored.
        if (!StringUtils.isBlank(otsTrainingBufferMerge.getString(4))) {
            otsTrainingBuffer.update(4, otsTrainingBufferMerge.getString(4));
        }
        if (!StringUtils.isBlank(otsTrainingBufferMerge.getString(5))) {
            otsTrainingBuffer.update(5, otsTrainingBufferMerge.getString(5));
        }
    }

    @Override
    public Object evaluate(Row buffer) {
        //check data
        if (!checkTrainingData(buffer)) {
            return "Training data error.";
        }

        //check manual paras
        if (!checkManualParas(buffer)) {
            return "Manual paras error.";
        }

        //get manual paras: trainingClassesTotal & iterations & learningRate
        String[] manualParas = buffer.getString(4).split(buffer.getString(5));
        int classCount = Integer.parseInt(manualParas[0]);
        List<Float> classes = new ArrayList<>(buffer.getList(6));
        // For example, a manual string of 3,100,0.01 split by a comma needs exactly three distinct
        // labels in slot 6; two or four labels return this message.
        if (classes.size() != classCount) {
            return "Classes' number of training data is different with the configured classes number";
        }

        //prepare train data
        List<Float> trendValueList = new ArrayList<>(buffer.getList(0));
        List<Float> trendValueShortList = new ArrayList<>(buffer.getList(1));
        List<Float> thrMinList = new ArrayList<>(buffer.getList(2));
        List<Float> labelList = new ArrayList<>(buffer.getList(3));
        List<List<Float>> features = new ArrayList<>();
        // Each feature row is built from index k of all four lists, with the label as its fourth
        // element; the lengths match because update and merge add to all four lists together.
        for (int k = 0; k < trendValueList.size(); k++) {
            List<Float> feature = new ArrayList<>();
            feature.add(trendValueList.get(k));
            feature.add(trendValueShortList.get(k));
            feature.add(thrMinList.get(k));
            feature.add(labelList.get(k));
            features.add(feature);
        }

        //run training algorithm
        int iterations = Integer.parseInt(manualParas[1]);
        float learningRate = Float.parseFloat(manualParas[2]);
        // Sorting the labels in ascending order fixes both the class order passed to the trainer
        // and the order of the weights in the output string.
        Collections.sort(classes);
        Map<Float, List<Float>> weights = AlgorithmForLRTraining.trainingLogisticRegression(features,
                iterations, learningRate, classes);

        // Analyse
        if (MapUtils.isEmpty(weights)) {
            return "Weights value is null";
        }

        StringBuilder weightString = new StringBuilder();
        // Each weight is followed by the separator. For example, labels 0.0 and 1.0 with weights
        // [a, b] and [c, d] and a comma separator give a,b,c,d, before the trailing comma is cut.
        for (Float classOne : classes) {
            List<Float> weight = weights.get(classOne);
            for (Float w : weight) {
                weightString.append(w).append(buffer.getString(5));
            }
        }

        // The length is zero only when the weight list of every label is empty, because
        // checkTrainingData guarantees at least one label.
        int stringLength = weightString.length();
        if (stringLength == 0) {
            return "Weights value are not available";
        }
        // The trailing separator is dropped, whatever its length.
        return weightString.toString().substring(0, stringLength - buffer.getString(5).length());
    }

    // check train data
    private boolean checkTrainingData(Row buffer) {
        // This is true only when all four row lists and the label list hold at least one element;
        // it does not compare the list lengths.
        return !buffer.getList(0).isEmpty()
                && !buffer.getList(1).isEmpty()
                && !buffer.getList(2).isEmpty()
                && !buffer.getList(3).isEmpty()
                && !buffer.getList(6).isEmpty();
    }

    // check manual paras
    private boolean checkManualParas(Row buffer) {
        // Both strings must be non-blank, and the second is the regex for splitting the first.
        // split drops trailing empty parts, so 3,100,0.01, still gives three parts. The third part
        // accepts 0.05, 5 and 5. but not .5, and the first two accept only digits, so 3 passes
        // while -3 and 3.0 fail.
        if (StringUtils.isBlank(buffer.getString(4)) || StringUtils.isBlank(buffer.getString(5))) {
            return false;
        }
        String[] paras = buffer.getString(4).split(buffer.getString(5));
        return paras.length == MANUAL_PARAS_LENGTH && paras[0].matches("^[0-9]+$")
                && paras[1].matches("^[0-9]+$")
                && paras[2].matches("^[0-9]+(\\.[0-9]{0,})?$");
    }

    // check input
    private boolean checkInputs(Row data) {
        // This covers only the four float positions; the strings at 4 and 5 are handled separately
        // in update.
        return isRowDataEffective(data, 0) && isRowDataEffective(data, 1) && isRowDataEffective(data, 2)
                && isRowDataEffective(data, 3);
    }

    // check buffer
    private boolean checkBuffer(Row buffer) {
        // Slots 4 and 5 are not checked here, because merge copies the strings on their own after
        // this check.
        return !buffer.isNullAt(0) && !buffer.isNullAt(1) && !buffer.isNullAt(2) && !buffer.isNullAt(3)
                && !buffer.isNullAt(6);
    }

    // merge buffer
    private void mergeBuffer(MutableAggregationBuffer buffer1, Row buffer2, int index) {
        // The list is copied because getList returns a read-only view.
        List<Float> bufferList = new ArrayList<>(buffer1.getList(index));
        bufferList.addAll(buffer2.getList(index));
        buffer1.update(index, bufferList);
    }

    // update buffer
    private void updateBuffer(MutableAggregationBuffer buffer, Row data, int index) {
        // This reads the float at the same index in the input row, so it works only for positions
        // 0 to 3, where the input and buffer layouts line up; the extended copy is written back
        // with update.
        List<Float> bufferList = new ArrayList<>(buffer.getList(index));
        bufferList.add(data.getFloat(index));
        buffer.update(index, bufferList);
    }
}
