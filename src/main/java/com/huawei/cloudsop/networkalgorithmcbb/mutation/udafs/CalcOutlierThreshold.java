/*
 * Spark aggregate that collects a group's values and, once enough are present, returns the larger
 * of a box-plot and an N-sigma outlier threshold. Buffer position 0 holds the values and positions
 * 1 to 5 hold five numeric parameters copied by position from input columns 1 to 5, so both
 * schemas must keep the same order. evaluate returns -1.0 when a parameter is missing, the value
 * list is null, or there are fewer values than the effectiveLength parameter.
 */
package com.huawei.cloudsop.networkalgorithmcbb.mutation.udafs;

import com.huawei.cloudsop.networkalgorithmcbb.common.CommonAlgorithm;
import com.huawei.cloudsop.networkalgorithmcbb.common.UdafCommonMethod;
import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * 取箱线图和N-sigma两种方法离群阈值的较大值
 **/

//TGW::UNIQUE_FUNCTION_NAME::NIcalcThreshold
@TQLOperator(name = "NIcalcThreshold", type = OperatorType.SPARK)
public class CalcOutlierThreshold extends UdafCommonMethod {
    private static final long serialVersionUID = -5370432571035381327L;

    @Override
    public StructType inputSchema() {
        // Columns 1 to 5 are copied by index, so this order must match bufferSchema: box-plot
        // arguments at 1 and 2, N-sigma arguments at 3 and 4, minimum count at 5.
        List<StructField> fields = new ArrayList<StructField>(6);
        fields.add(DataTypes.createStructField("value", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("coefficientOutlier", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("coefficient", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("nOutlier", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("N", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("effectiveLength", DataTypes.DoubleType, true));
        return DataTypes.createStructType(fields);
    }

    @Override
    public StructType bufferSchema() {
        List<StructField> fields = new ArrayList<StructField>(6);
        fields.add(DataTypes.createStructField("dataList", DataTypes.createArrayType(DataTypes.DoubleType, true), true));
        fields.add(DataTypes.createStructField("mutationOutlierCoefficientOutlier", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("mutationOutlierCoefficient", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("mutationOutlierNOutlier", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("mutationOutlierN", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("mutationOutlierEffectiveLength", DataTypes.DoubleType, true));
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
    public void initialize(MutableAggregationBuffer mutationOutlierBuffer) {
        // Parameters start at 0.0 and are overwritten by each usable input value, so the last row
        // with a usable parameter decides it.
        mutationOutlierBuffer.update(0, new ArrayList<Double>());
        mutationOutlierBuffer.update(1, 0.0);
        mutationOutlierBuffer.update(2, 0.0);
        mutationOutlierBuffer.update(3, 0.0);
        mutationOutlierBuffer.update(4, 0.0);
        mutationOutlierBuffer.update(5, 0.0);
    }

    @Override
    public void update(MutableAggregationBuffer mutationOutlierBuffer, Row data) {
        if (isRowDataEffective(data, 0)) {
            ArrayList<Double> tmpValues = new ArrayList<Double>(mutationOutlierBuffer.<Double>getList(0));
            tmpValues.add(data.getDouble(0));
            mutationOutlierBuffer.update(0, tmpValues);
        }
        // The bound is the buffer size, 6, which equals the input column count; each usable column
        // i overwrites buffer field i.
        for (int i = 1; i < mutationOutlierBuffer.size(); i++) {
            if (isRowDataEffective(data, i)) {
                mutationOutlierBuffer.update(i, data.getDouble(i));
            }
        }
    }

    @Override
    public void merge(MutableAggregationBuffer mutationOutlierBuffer, Row mutationOutlierBufferMerge) {
        // Value lists are concatenated with this buffer's values first; if this buffer's list is
        // null, the other one is taken as is.
        if (!mutationOutlierBufferMerge.isNullAt(0)) {
            if (!mutationOutlierBuffer.isNullAt(0)) {
                List<Double> incrementalData = new ArrayList<Double>(mutationOutlierBuffer.<Double>getList(0));
                incrementalData.addAll(mutationOutlierBufferMerge.<Double>getList(0));
                mutationOutlierBuffer.update(0, incrementalData);
            } else {
                mutationOutlierBuffer.update(0, mutationOutlierBufferMerge.getList(0));
            }
        }
        // A usable parameter in the incoming buffer overwrites this one, so when rows disagree the
        // result follows merge order.
        for (int i = 1; i < mutationOutlierBufferMerge.size(); i++) {
            if (isRowDataEffective(mutationOutlierBufferMerge, i)) {
                mutationOutlierBuffer.update(i, mutationOutlierBufferMerge.getDouble(i));
            }
        }
    }

    @Override
    public Object evaluate(Row buffer) {
        if (checkInput(buffer)) {
            List<Double> values = new ArrayList<Double>(buffer.<Double>getList(0));
            // The count is compared with a double: effectiveLength 10 with 8 values gives -1.0.
            if (values.size() < buffer.getDouble(5)) {
                return -1.0;
            }
            // Box plot 120 and N-sigma 135 give 135.
            return Math.max(CommonAlgorithm.getOutlierByBoxPlot(values, buffer.getDouble(1), buffer.getDouble(2)),
                    CommonAlgorithm.getOutlierByNsigma(values, buffer.getDouble(3), buffer.getDouble(4)));
        }
        return -1.0;
    }

    /**
     * True only when every parameter field 1 to 5 is usable and the value list is not null.
     */
    private boolean checkInput(Row buffer) {
        for (int i = 1; i < buffer.size(); i++) {
            if (!isRowDataEffective(buffer, i)) {
                return false;
            }
        }
        return !buffer.isNullAt(0);
    }
}
