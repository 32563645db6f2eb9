/*
 * Spark aggregate that collects a metric's values and timestamps for a group and at the end runs
 * rise or drop detection with manually configured parameters. update and merge append to two
 * parallel lists, values and times, always together so index k in one matches index k in the
 * other, and keep the latest non-blank parameter and regex strings. evaluate parses those strings
 * into numbers, uses the sign of the last number to pick drop or rise detection and returns its
 * score, or 0.0 or -1.0 when there is nothing to evaluate.
 */
package com.huawei.cloudsop.networkalgorithmcbb.mutation.udafs;

import com.huawei.cloudsop.networkalgorithmcbb.common.UdafCommonMethod;
import com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms.AlgorithmForMutationDropUtils;
import com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms.AlgorithmForMutationUtils;
import com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms.AlgorithmUtil;
import com.huawei.cloudsop.odaehelper.sql.OperatorType;
import com.huawei.cloudsop.odaehelper.sql.TQLOperator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.MutableAggregationBuffer;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据人工参数检测指标的突变（突升或突降）
 **/
@TQLOperator(name = "NIcalcMutation", type = OperatorType.SPARK)
//TGW::UNIQUE_FUNCTION_NAME::NIcalcMutation
public class CalcMutation extends UdafCommonMethod {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalcMutation.class);

    private static final long serialVersionUID = 7131532153553455063L;

    @Override
    public StructType inputSchema() {
        // update reads these by position: value at 0, time at 1, parameter string at 2, regex at
        // 3, error flag at 4.
        List<StructField> fields = new ArrayList<StructField>(5);
        fields.add(DataTypes.createStructField("ValueMu", DataTypes.DoubleType, true));
        fields.add(DataTypes.createStructField("timeidMu", DataTypes.LongType, true));
        fields.add(DataTypes.createStructField("manualParasMu", DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("manualRegexMu", DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("errorFlagMu", DataTypes.IntegerType, true));
        return DataTypes.createStructType(fields);
    }

    @Override
    public StructType bufferSchema() {
        // Positions 0 and 1 hold the parallel value and time lists; 2 and 3 hold the last
        // non-blank strings.
        List<StructField> fields = new ArrayList<StructField>(4);
        fields.add(DataTypes.createStructField("dataListMu", DataTypes.createArrayType(DataTypes.DoubleType, true), true));
        fields.add(DataTypes.createStructField("timeListMu", DataTypes.createArrayType(DataTypes.LongType, true), true));
        fields.add(DataTypes.createStructField("manualParasMu", DataTypes.StringType, true));
        fields.add(DataTypes.createStructField("manualRegexMu", DataTypes.StringType, true));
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
    public void initialize(MutableAggregationBuffer mutationBuffer) {
        // The string fields start as empty strings rather than null.
        mutationBuffer.update(0, new ArrayList<Double>());
        mutationBuffer.update(1, new ArrayList<Long>());
        mutationBuffer.update(2, "");
        mutationBuffer.update(3, "");
    }

    @Override
    public void update(MutableAggregationBuffer mutationBuffer, Row data) {
        // A row is kept only if both value and time are usable, so the two lists grow together; a
        // non-zero error flag records -1.0 in place of the value but keeps the time.
        if (isRowDataEffective(data, 0) && isRowDataEffective(data, 1)) {
            // The buffer list is copied into an ArrayList, appended to and written back, since
            // changes persist in the buffer only through update.
            ArrayList<Double> tmpValues = new ArrayList<Double>(mutationBuffer.getList(0));
            if (isRowDataEffective(data, 4) && data.getInt(4) != 0) {
                tmpValues.add(-1.0);
            } else {
                tmpValues.add(data.getDouble(0));
            }
            mutationBuffer.update(0, tmpValues);
            ArrayList<Long> tempTimes = new ArrayList<Long>(mutationBuffer.<Long>getList(1));
            tempTimes.add(data.getLong(1));
            mutationBuffer.update(1, tempTimes);
        }
        // Strings are taken from any row, even one whose value was skipped; a later non-blank
        // string replaces an earlier one.
        if (!StringUtils.isBlank(data.getString(2))) {
            mutationBuffer.update(2, data.getString(2));
        }
        if (!StringUtils.isBlank(data.getString(3))) {
            mutationBuffer.update(3, data.getString(3));
        }
    }

    @Override
    public void merge(MutableAggregationBuffer mutationBuffer, Row mutationBufferMerge) {
        // Lists are concatenated with this buffer's entries first; if this buffer lacks either
        // list, both are taken from the other, keeping the lists aligned.
        if (!mutationBufferMerge.isNullAt(0) && !mutationBufferMerge.isNullAt(1)) {
            if (!mutationBuffer.isNullAt(0) && !mutationBuffer.isNullAt(1)) {
                List<Double> incrementalData = new ArrayList<Double>(mutationBuffer.getList(0));
                incrementalData.addAll(mutationBufferMerge.<Double>getList(0));
                mutationBuffer.update(0, incrementalData);
                List<Long> incrementalTimes = new ArrayList<Long>(mutationBuffer.<Long>getList(1));
                incrementalTimes.addAll(mutationBufferMerge.<Long>getList(1));
                mutationBuffer.update(1, incrementalTimes);
            } else {
                mutationBuffer.update(0, mutationBufferMerge.getList(0));
                mutationBuffer.update(1, mutationBufferMerge.getList(1));
            }
        }

        if (!StringUtils.isBlank(mutationBufferMerge.getString(2))) {
            mutationBuffer.update(2, mutationBufferMerge.getString(2));
        }
        if (!StringUtils.isBlank(mutationBufferMerge.getString(3))) {
            mutationBuffer.update(3, mutationBufferMerge.getString(3));
        }
    }

    @Override
    public Object evaluate(Row mutationBuffer) {
        double result = 0.0D;
        // A missing list gives 0.0, distinct from the -1.0 used for unusable parameters.
        if (mutationBuffer.isNullAt(0) || mutationBuffer.isNullAt(1)) {
            LOGGER.warn("NIcalcMutation_result:{}", result);
            return result;
        }
        String manualParas = mutationBuffer.getString(2);
        String manualRegex = mutationBuffer.getString(3);
        // An empty parameter list means the manual configuration could not be used, reported as
        // -1.0.
        List<Double> paras = AlgorithmUtil.obtainManualParas(manualParas, manualRegex);
        if (CollectionUtils.isEmpty(paras)) {
            return -1.0d;
        }
        // Copied so the detectors get mutable lists separate from the buffer.
        List<Double> values = new ArrayList<Double>(mutationBuffer.<Double>getList(0));
        List<Long> timeList = new ArrayList<Long>(mutationBuffer.<Long>getList(1));
        LOGGER.warn("NIcalcMutation_manualParas:{}", manualParas);

        LOGGER.info("NIcalcMutation_timeList:{}", timeList.toString());
        LOGGER.info("NIcalcMutation_values:{}", values.toString());

        // A negative last parameter selects drop detection; zero or positive selects rise
        // detection. The whole list, last entry included, is passed on.
        if (paras.get(paras.size() - 1) < 0) {
            result = AlgorithmForMutationDropUtils.detectMutationDrop(values, timeList, paras);
        } else {
            result = AlgorithmForMutationUtils.detectMutation(values, timeList, paras);
        }
        LOGGER.warn("NIcalcMutation_result:{}", result);
        return result;
    }
}
