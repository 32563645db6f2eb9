/*
 * Collects a group's values with two n-sigma parameters and passes them to
 * CommonAlgorithm.getOutlierByNsigma at the end. update appends each accepted value and keeps the
 * latest accepted parameters. merge concatenates value lists and lets the other buffer's usable
 * parameters override. evaluate returns 0.0 without calling the algorithm when the list is null or
 * either parameter fails the check. Otherwise it returns the algorithm's result for the whole
 * list.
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
 * n-sigma门限计算, 对于给定的数据序列, 识别其中的离群点
 */
@TQLOperator(name = "NInSigma", type = OperatorType.SPARK)
public class Nsigma extends UdafCommonMethod {

    private static final long serialVersionUID = 3720917661174484537L;

    @Override
    public StructType inputSchema() {
        // Columns by position: 0 the value, 1 the outlier parameter, 2 the N parameter; buffer
        // slots keep the same order.
        List<StructField> fields = new ArrayList<StructField>(3);
        fields.add(DataTypes.createStructField("value", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("nOutlier", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("N", DataTypes.DoubleType, true));
        return DataTypes.createStructType(fields);
    }

    @Override
    public StructType bufferSchema() {
        List<StructField> fields = new ArrayList<StructField>(3);
        // The buffer keeps all values, not running statistics, since the algorithm receives the
        // full list at evaluate.
        fields.add(DataTypes.createStructField("dataList", DataTypes.createArrayType(DataTypes.DoubleType, true), true));
        fields.add(DataTypes.createStructField("nSigmaNOutlier", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("nSigmaN", DataTypes.DoubleType, true));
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
    public void initialize(MutableAggregationBuffer nSigmaBuffer) {
        // Parameters start at 0.0 and are overwritten by the first row supplying usable ones.
        nSigmaBuffer.update(0, new ArrayList<Double>());
        nSigmaBuffer.update(1, 0D);
        nSigmaBuffer.update(2, 0D);
    }

    /**
     * @param nSigmaBuffer 0为数据列表, 1为NSIGMA_N_OUTLIER, 2为NSIGMA_N
     * @param data         传入的数据
     */

    @Override
    public void update(MutableAggregationBuffer nSigmaBuffer, Row data) {
        // Values and parameters are checked separately, so a row with only parameters still
        // updates them without adding a value.
        if (isRowDataEffective(data, 0)) {

            // 添加数据到list
            ArrayList<Double> tmpValues = new ArrayList<Double>(nSigmaBuffer.getList(0));
            // The buffer list is copied into an ArrayList, extended and stored back with update,
            // as the buffer is only changed that way.
            tmpValues.add(data.getDouble(0));
            nSigmaBuffer.update(0, tmpValues);
        }

        // Each usable parameter replaces the stored one, so the last row that carries it wins.
        if (isRowDataEffective(data, 1)) {
            nSigmaBuffer.update(1, data.getDouble(1));
        }

        if (isRowDataEffective(data, 2)) {
            nSigmaBuffer.update(2, data.getDouble(2));
        }
    }

    @Override
    public void merge(MutableAggregationBuffer nSigmaBuffer, Row nSigmaBufferMerge) {
        // Only a non-null incoming list is used; it is appended after this buffer's values, or
        // adopted whole when this buffer's list is null.
        if (!nSigmaBufferMerge.isNullAt(0)) {
            if (!nSigmaBuffer.isNullAt(0)) {
                List<Double> incrementalData = new ArrayList<>(nSigmaBuffer.getList(0));
                incrementalData.addAll(nSigmaBufferMerge.getList(0));
                nSigmaBuffer.update(0, incrementalData);
            } else {
                nSigmaBuffer.update(0, nSigmaBufferMerge.getList(0));
            }
        }
        // Usable parameters from the merged buffer overwrite this buffer's, so the one merged last
        // is kept.
        if (isRowDataEffective(nSigmaBufferMerge, 1)) {
            nSigmaBuffer.update(1, nSigmaBufferMerge.getDouble(1));
        }
        if (isRowDataEffective(nSigmaBufferMerge, 2)) {
            nSigmaBuffer.update(2, nSigmaBufferMerge.getDouble(2));
        }
    }

    @Override
    public Object evaluate(Row nSigmaBuffer) {
        // A null list or an unusable parameter returns 0.0 instead of null.
        if (nSigmaBuffer.isNullAt(0) || !isRowDataEffective(nSigmaBuffer, 1) || !isRowDataEffective(nSigmaBuffer, 2)) {
            return 0D;
        }

        // The values are copied before the call, and the outlier parameter and N are passed in
        // buffer-slot order.
        List<Double> values = new ArrayList<Double>(nSigmaBuffer.getList(0));
        return CommonAlgorithm.getOutlierByNsigma(values, nSigmaBuffer.getDouble(1), nSigmaBuffer.getDouble(2));
    }
}
