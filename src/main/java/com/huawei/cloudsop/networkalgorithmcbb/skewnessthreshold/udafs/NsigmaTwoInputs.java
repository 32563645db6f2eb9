/*
 * Spark aggregate function, annotated as the TQL operator NInSigmaTwoInputs, that pools the two
 * value columns of every row into one list and reports an N-sigma outlier threshold over it.
 * update appends each effective value and keeps the latest effective nOutlier and N parameters.
 * merge concatenates partial lists and lets the incoming partial's effective parameters overwrite
 * the current ones. evaluate hands the pooled list and both parameters to
 * CommonAlgorithm.getOutlierByNsigma. It returns -1 when the list is null or either parameter
 * fails isRowDataEffective.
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
 * 描述：N-Sigma计算异常点算法
 */
@TQLOperator(name = "NInSigmaTwoInputs", type = OperatorType.SPARK)
public class NsigmaTwoInputs extends UdafCommonMethod {
    private static final long serialVersionUID = -6886279595695278817L;

    @Override
    public StructType inputSchema() {
        // Four nullable doubles in fixed order; update reads them by position 0 to 3, so any
        // reordering here must be matched there.
        List<StructField> fields = new ArrayList<>(4);
        fields.add(DataTypes.createStructField("value1", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("value2", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("nOutlier", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("N", DataTypes.DoubleType, true));
        return DataTypes.createStructType(fields);
    }

    @Override
    public StructType bufferSchema() {
        // Slot 0 holds all pooled values, and slots 1 and 2 hold the last seen nOutlier and N;
        // merge and evaluate read them by these positions.
        List<StructField> fields = new ArrayList<>(3);
        fields.add(DataTypes.createStructField("dataList",
                DataTypes.createArrayType(DataTypes.DoubleType, true), true));
        fields.add(DataTypes.createStructField("nSigmaTwoNOutlier", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("nSigmaTwoN", DataTypes.DoubleType, true));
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
    public void initialize(MutableAggregationBuffer nSigmaTwoBuffer) {
        // Starts with an empty list and both parameters at 0.0, so a group whose rows never carry
        // effective parameters keeps these zeros until evaluate.
        nSigmaTwoBuffer.update(0, new ArrayList<Double>());
        nSigmaTwoBuffer.update(1, 0.0);
        nSigmaTwoBuffer.update(2, 0.0D);
    }

    @Override
    public void update(MutableAggregationBuffer nSigmaTwoBuffer, Row data) {
        // The stored list is copied into a new ArrayList before appending, and the change only
        // reaches the buffer when slot 0 is rewritten below. Both columns of a row go into the
        // same list, so a row with values 3 and 5 adds two entries.
        ArrayList<Double> tmpValues = new ArrayList<Double>(nSigmaTwoBuffer.getList(0));
        if (isRowDataEffective(data, 0)) {
            tmpValues.add(data.getDouble(0));
        }
        if (isRowDataEffective(data, 1)) {
            tmpValues.add(data.getDouble(1));
        }
        nSigmaTwoBuffer.update(0, tmpValues);

        // Parameters are not accumulated: each row with an effective value replaces the previous
        // one, so the last such row processed wins.
        if (isRowDataEffective(data, 2)) {
            nSigmaTwoBuffer.update(1, data.getDouble(2));
        }
        if (isRowDataEffective(data, 3)) {
            nSigmaTwoBuffer.update(2, data.getDouble(3));
        }
    }

    @Override
    public void merge(MutableAggregationBuffer nSigmaTwoBuffer, Row nSigmaTwoBufferMerge) {
        // A null incoming list leaves slot 0 untouched; otherwise the lists are concatenated with
        // the current entries first.
        if (!nSigmaTwoBufferMerge.isNullAt(0)) {
            if (!nSigmaTwoBuffer.isNullAt(0)) {
                List<Double> incrementalData = new ArrayList<Double>(nSigmaTwoBuffer.getList(0));
                incrementalData.addAll(nSigmaTwoBufferMerge.getList(0));
                nSigmaTwoBuffer.update(0, incrementalData);
            } else {
                nSigmaTwoBuffer.update(0, nSigmaTwoBufferMerge.getList(0));
            }
        }
        if (isRowDataEffective(nSigmaTwoBufferMerge, 1)) {
            nSigmaTwoBuffer.update(1, nSigmaTwoBufferMerge.getDouble(1));
        }
        if (isRowDataEffective(nSigmaTwoBufferMerge, 2)) {
            nSigmaTwoBuffer.update(2, nSigmaTwoBufferMerge.getDouble(2));
        }
    }

    @Override
    public Object evaluate(Row nSigmaTwoBuffer) {
        if (!nSigmaTwoBuffer.isNullAt(0) && isRowDataEffective(nSigmaTwoBuffer, 1)
                && isRowDataEffective(nSigmaTwoBuffer, 2)) {
            List<Double> values = new ArrayList<Double>(nSigmaTwoBuffer.getList(0));
            return CommonAlgorithm.getOutlierByNsigma(values, nSigmaTwoBuffer.getDouble(1), nSigmaTwoBuffer.getDouble(2));
        }
        return -1D;
    }
}
