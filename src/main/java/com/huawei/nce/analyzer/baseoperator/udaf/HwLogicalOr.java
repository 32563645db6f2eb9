/*
 * Folds up to five numeric columns per row into a bitwise OR of their integer parts, keeping one
 * long in the aggregation buffer. update ORs each row's columns into the running long, merge ORs
 * two partial buffers, and evaluate turns the final long into a double. A buffer value that is not
 * effective means nothing has been seen yet, so the first usable value seeds the OR instead of
 * being combined with the sentinel.
 */
package com.huawei.nce.analyzer.baseoperator.udaf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;
import com.huawei.nce.analyzer.baseoperator.common.CommonMethod;
import com.huawei.nce.analyzer.baseoperator.common.UdafCommonMethod;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;

/**
 * LogicalOr
 * 
 */
@TQLOperator(name = "NIOR", type = OperatorType.SPARK)
public class HwLogicalOr extends UdafCommonMethod {
    private static final long serialVersionUID = -3937194823936781672L;

    /**
     * Buffer slot holding the running OR value.
     */
    private static final int BUF_VALUE_INDEX = 0;

    public HwLogicalOr() {
        List<StructField> inputType = new ArrayList<StructField>(5);
        inputType.add(DataTypes.createStructField("inputColumn0", DataTypes.DoubleType, true));
        inputType.add(DataTypes.createStructField("inputColumn1", DataTypes.DoubleType, true));
        inputType.add(DataTypes.createStructField("inputColumn2", DataTypes.DoubleType, true));
        inputType.add(DataTypes.createStructField("inputColumn3", DataTypes.DoubleType, true));
        inputType.add(DataTypes.createStructField("inputColumn4", DataTypes.DoubleType, true));

        inputSchemaType = DataTypes.createStructType(inputType);

        List<StructField> bufferType = new ArrayList<StructField>(1);
        // Declared non-nullable, so update always writes a long, which is ERROR_VALUE_LONG when
        // nothing usable has been seen.
        bufferType.add(DataTypes.createStructField("tmpValue", DataTypes.LongType, false));

        bufferSchemaType = DataTypes.createStructType(bufferType);
    }

    @Override
    public void update(MutableAggregationBuffer buffer, Row input) {
        Long tmpValue = ERROR_VALUE_LONG;

        // Starts from the sentinel and only adopts the stored value when it is effective, so an
        // unset buffer never takes part in the OR.
        if (isRowDataEffectiveLong(buffer, BUF_VALUE_INDEX)) {
            tmpValue = buffer.getLong(BUF_VALUE_INDEX);
        }

        for (int index = 0; index < input.size(); ++index) {
            if (isRowDataEffective(input, index) && CommonMethod.isLongDataEffective(tmpValue)) {

                Double inputValue = input.getDouble(index);
                // Each double is truncated by longValue before the OR; e.g. a running 4 with
                // inputs 1.0 and 2.9 gives 4|1=5, then 5|2=7, and evaluate later returns 7.0.
                tmpValue = tmpValue | inputValue.longValue();

            } else if (isRowDataEffectiveLong(input, index)) {
                Double inputValue = input.getDouble(index);
                tmpValue = inputValue.longValue();
            }
        }

        buffer.update(BUF_VALUE_INDEX, tmpValue);
    }

    @Override
    public void merge(MutableAggregationBuffer buffer1, Row buffer2) {
        if (isRowDataEffectiveLong(buffer2, BUF_VALUE_INDEX)) {

            // An empty buffer1 takes buffer2's value as is; an ineffective buffer2 leaves buffer1
            // unchanged.
            if (isRowDataEffectiveLong(buffer1, BUF_VALUE_INDEX)) {
                Long buffer1Value = buffer1.getLong(BUF_VALUE_INDEX);

                Long buffer2Value = buffer2.getLong(BUF_VALUE_INDEX);

                buffer1Value = buffer1Value | buffer2Value;

                buffer1.update(BUF_VALUE_INDEX, buffer1Value);
            } else {
                buffer1.update(BUF_VALUE_INDEX, buffer2.getLong(BUF_VALUE_INDEX));
            }
        }
    }

    @Override
    public Object evaluate(Row buffer) {
        if (isRowDataEffective(buffer, BUF_VALUE_INDEX)) {

            Long longValue = buffer.getLong(BUF_VALUE_INDEX);
            return longValue.doubleValue();
        } else {
            return errorReturnValue();
        }
    }

}
