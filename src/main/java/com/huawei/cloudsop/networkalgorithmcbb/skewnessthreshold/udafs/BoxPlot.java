/*
 * Collects a group's values with two coefficients and passes them to
 * CommonAlgorithm.getOutlierByBoxPlot at the end. update appends each accepted value to a list and
 * overwrites the coefficients with the latest accepted ones. merge concatenates lists and takes
 * the other buffer's coefficients when they pass the check. evaluate returns 0.0 without calling
 * the algorithm when the list is null or either coefficient fails the check.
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
 * boxplot门限计算, 对于给定的数据序列, 算法用其建立箱盒图, 并识别其中的离群点
 */
@TQLOperator(name = "NIboxPlot", type = OperatorType.SPARK)
public class BoxPlot extends UdafCommonMethod {

    /**
     * 序列化字段
     */
    private static final long serialVersionUID = -6106928112589398006L;

    @Override
    public StructType inputSchema() {
        List<StructField> fields = new ArrayList<StructField>(3);
        fields.add(DataTypes.createStructField("values", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("coefficientOutlier", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("coefficient", DataTypes.DoubleType, true));
        return DataTypes.createStructType(fields);
    }

    @Override
    public StructType bufferSchema() {
        // Slot 0 keeps every value because the box plot needs the full series; slots 1 and 2 hold
        // one copy each of the outlier coefficient and the coefficient.
        List<StructField> fields = new ArrayList<StructField>(3);
        fields.add(DataTypes.createStructField("dataList", DataTypes.createArrayType(DataTypes.DoubleType, true), true));
        fields.add(DataTypes.createStructField("coefficientOutlier", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("coefficient", DataTypes.DoubleType, true));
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
    public void initialize(MutableAggregationBuffer buffer) {
        // Coefficients start at 0.0 and are replaced by the first row that supplies a usable one.
        buffer.update(0, new ArrayList<Double>());
        buffer.update(1, 0D);
        buffer.update(2, 0D);
    }

    /**
     * @param buffer 0为数据列表, 1为COEFFICIENT_OUTLIER, 2为COEFFICIENT
     * @param data   传入的数据
     */
    @Override
    public void update(MutableAggregationBuffer buffer, Row data) {
        // Each column is checked on its own, so a row may add a value, coefficients or both; the
        // list is copied, extended and written back through update.
        if (isRowDataEffective(data, 0)) {
            ArrayList<Double> tmpValues = new ArrayList<>(buffer.getList(0));
            tmpValues.add(data.getDouble(0));
            buffer.update(0, tmpValues);
        }
        if (isRowDataEffective(data, 1)) {
            buffer.update(1, data.getDouble(1));
        }
        if (isRowDataEffective(data, 2)) {
            buffer.update(2, data.getDouble(2));
        }

    }

    @Override
    public void merge(MutableAggregationBuffer buffer1, Row buffer2) {
        // A null list on the other side is skipped; if only this side's list is null, the other
        // list is taken as it is.
        if (!buffer2.isNullAt(0)) {
            if (!buffer1.isNullAt(0)) {
                List<Double> incrementalData = new ArrayList<>(buffer1.getList(0));
                incrementalData.addAll(buffer2.getList(0));
                buffer1.update(0, incrementalData);
            } else {
                buffer1.update(0, buffer2.getList(0));
            }
        }
        // Usable coefficients from the other buffer replace this buffer's, so the partition merged
        // last decides them.
        if (isRowDataEffective(buffer2, 1)) {
            buffer1.update(1, buffer2.getDouble(1));
        }
        if (isRowDataEffective(buffer2, 2)) {
            buffer1.update(2, buffer2.getDouble(2));
        }
    }

    @Override
    public Object evaluate(Row buffer) {
        // Missing values or unusable coefficients give 0.0 rather than null.
        if (buffer.isNullAt(0) || !isRowDataEffective(buffer, 1) || !isRowDataEffective(buffer, 2)) {
            return 0D;
        }

        // A copy of the values goes to the algorithm with the outlier coefficient first and the
        // coefficient second, in buffer-slot order.
        List<Double> values = new ArrayList<Double>(buffer.getList(0));
        return CommonAlgorithm.getOutlierByBoxPlot(values, buffer.getDouble(1), buffer.getDouble(2));
    }
}
