package com.huawei.nce.analyzer.baseoperator.udaf;

import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;

/**
 * Calculates the number of rows in the metrics data that meet the input conditions. Distinguished from the operator
 * number of * rows that satisfy the conditions in the log search result.
 * Current support operators: NICOUNT
 * function: COUNT_EXPRESSION [..., COUNT_EXPRESSION]
 */
@TQLOperator(name = "NICOUNT", type = OperatorType.SPARK)
public class HwCountMethod extends HwCountBaseMethod {
    private static final long serialVersionUID = -7340848685487652613L;

    /**
     * Constructor.
     */
    public HwCountMethod() {
        // inputSchema
        List<StructField> inputStructFields = new ArrayList<StructField>(MAX_LIST_NUM_ONE);
        // Single input; the count field is at index 0 under the name countMore.
        inputStructFields.add(DataTypes.createStructField("inputColumn", DataTypes.DoubleType, true));

        this.inputSchemaType = DataTypes.createStructType(inputStructFields);

        // bufferSchema
        List<StructField> bufferStructFields = new ArrayList<StructField>(MAX_LIST_NUM_ONE);
        bufferStructFields.add(DataTypes.createStructField("countMore", DataTypes.DoubleType, true));

        this.bufferSchemaType = DataTypes.createStructType(bufferStructFields);
    }

    @Override
    public void update(MutableAggregationBuffer buffer, Row input) {
        // Every row whose value is non-null, not NaN and above the error value is counted. No
        // target is compared.
        if (isRowDataEffective(input, INPUT_VALUE)) {

            if (isRowDataEffective(buffer, COUNT_VALUE)) {
                double count = buffer.getDouble(COUNT_VALUE);
                count++;
                buffer.update(COUNT_VALUE, count);
            } else {
                // The first valid row sets the count to 1. Without one, the buffer stays null
                // until merge.
                buffer.update(COUNT_VALUE, 1D);
            }
        }
    }
}
