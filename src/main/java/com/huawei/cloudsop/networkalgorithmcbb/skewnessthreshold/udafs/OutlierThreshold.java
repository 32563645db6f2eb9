/*
 * Spark aggregate function, annotated as the TQL operator NIoutlierThreshold, that collects one
 * value column per group and returns the larger of a box-plot threshold and an N-sigma threshold
 * over the collected values. Each row may also carry the four tuning parameters, and update and
 * merge keep only the latest effective value of each. The value list grows by appending in update
 * and by concatenation across partials in merge. evaluate needs the list and all four parameters
 * to be present and effective, and otherwise returns -1.
 */
package com.huawei.cloudsop.networkalgorithmcbb.skewnessthreshold.udafs;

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
 * 描述：这里在进行命令参数命名时使用了ot，即为"outLier Threshold"的缩写
 */
@TQLOperator(name = "NIoutlierThreshold", type = OperatorType.SPARK)
public class OutlierThreshold extends UdafCommonMethod {

    private static final long serialVersionUID = 8056621293773716271L;

    @Override
    public StructType inputSchema() {
        // Column order is the contract with update: value at 0, the two box-plot coefficients at 1
        // and 2, and the two N-sigma parameters at 3 and 4.
        List<StructField> fields = new ArrayList<>(5);
        fields.add(DataTypes.createStructField("value", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("coefficientOutlier", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("coefficient", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("nOutlier", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("N", DataTypes.DoubleType, true));
        return DataTypes.createStructType(fields);
    }

    @Override
    public StructType bufferSchema() {
        // Buffer slots mirror the input positions one to one, so update copies input field i into
        // slot i for every parameter.
        List<StructField> fields = new ArrayList<>(5);
        fields.add(DataTypes.createStructField("dataList", DataTypes.createArrayType(DataTypes.DoubleType, true), true));
        fields.add(DataTypes.createStructField("skewnessCoefficientOutlier", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("skewnessCoefficient", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("skewnessNOutlier", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("skewnessN", DataTypes.DoubleType, true));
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
        // Parameters start at 0.0 rather than null, so the isRowDataEffective checks in evaluate
        // decide what an untouched group yields.
        otBuffer.update(0, new ArrayList<Double>());
        otBuffer.update(1, 0.0d);    //skewnessCoefficientOutlier
        otBuffer.update(2, 0.0d);    //skewnessCoefficient
        otBuffer.update(3, 0.0d);    //skewnessNOutlier
        otBuffer.update(4, 0.0d);    //skewnessN
    }

    @Override
    public void update(MutableAggregationBuffer outlierBuffer, Row data) {
        if (isRowDataEffective(data,0)) {
            // Copy, append, then write back: the list read from the buffer is not altered in
            // place, and a row whose value is not effective adds nothing.
            ArrayList<Double> tmpValues = new ArrayList<Double>(outlierBuffer.getList(0));
            tmpValues.add(data.getDouble(0));
            outlierBuffer.update(0, tmpValues);
        }
        // Each parameter slot is overwritten on its own, so a row can set a coefficient without
        // contributing a value.
        if (isRowDataEffective(data,1)) {
            outlierBuffer.update(1, data.getDouble(1));
        }
        if (isRowDataEffective(data,2)) {
            outlierBuffer.update(2, data.getDouble(2));
        }
        if (isRowDataEffective(data,3)) {
            outlierBuffer.update(3, data.getDouble(3));
        }
        if (isRowDataEffective(data,4)) {
            outlierBuffer.update(4, data.getDouble(4));
        }
    }

    @Override
    public void merge(MutableAggregationBuffer outlierBuffer, Row outlierBufferMerge) {

        // Lists from two partials are concatenated with the current entries first; if the current
        // list is null, the incoming one is taken as is.
        if (!outlierBufferMerge.isNullAt(0)) {
            if (!outlierBuffer.isNullAt(0)) {
                List<Double> incrementalData = new ArrayList<Double>(outlierBuffer.getList(0));
                incrementalData.addAll(outlierBufferMerge.getList(0));
                outlierBuffer.update(0, incrementalData);
            } else {
                outlierBuffer.update(0, outlierBufferMerge.getList(0));
            }
        }
        // Incoming effective parameters replace the current ones, so when rows carry differing
        // parameters the result depends on merge order.
        if (isRowDataEffective(outlierBufferMerge,1)) {
            outlierBuffer.update(1, outlierBufferMerge.getDouble(1));
        }
        if (isRowDataEffective(outlierBufferMerge,2)) {
            outlierBuffer.update(2, outlierBufferMerge.getDouble(2));
        }
        if (isRowDataEffective(outlierBufferMerge,3)) {
            outlierBuffer.update(3, outlierBufferMerge.getDouble(3));
        }
        if (isRowDataEffective(outlierBufferMerge,4)) {
            outlierBuffer.update(4, outlierBufferMerge.getDouble(4));
        }

    }

    @Override
    public Object evaluate(Row buffer) {
        if (!buffer.isNullAt(0) && isRowDataEffective(buffer,1) && isRowDataEffective(buffer,2) && isRowDataEffective(buffer,3)
                && isRowDataEffective(buffer,4)) {
            // The same copied list feeds both algorithms. The box-plot call uses slots 1 and 2,
            // the N-sigma call uses slots 3 and 4, and the larger threshold is returned.
            List<Double> values = new ArrayList<>(buffer.getList(0));
            return Math.max(CommonAlgorithm.getOutlierByBoxPlot(values, buffer.getDouble(1), buffer.getDouble(2))
                    , CommonAlgorithm.getOutlierByNsigma(values, buffer.getDouble(3), buffer.getDouble(4)));
        }
        return -1D;
    }
}
