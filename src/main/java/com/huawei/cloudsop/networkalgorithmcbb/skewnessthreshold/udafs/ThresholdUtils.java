/*
 * Computes box-plot and N-sigma outlier thresholds from a histogram buffer Row laid out as in
 * OutlierThreshold2. The layout is bucket counts at slot 0, range at 1 and 2, slice size at 3,
 * coefficients at 4 to 7, value sum at 8 and count at 9. Each public method runs two passes: a
 * first threshold from the outlier coefficient trims the histogram to the buckets below it, and a
 * second threshold from the other coefficient is computed on what remains. Both return -1 when the
 * histogram is empty or counted nothing.
 */
package com.huawei.cloudsop.networkalgorithmcbb.skewnessthreshold.udafs;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.spark.sql.Row;

public final class ThresholdUtils {

    private static final OssLog LOGGER = OssLogFactory.getLog(ThresholdUtils.class);

    private ThresholdUtils() {
    }

    public static double getOutlierByBoxPlot(Row buffer) {
        List<Integer> values = new ArrayList<Integer>(buffer.getList(0));
        // A histogram that bucketed no value (count in slot 9) yields -1, the same "no result"
        // value the aggregators return.
        if (CollectionUtils.isEmpty(values) || buffer.getLong(9) == 0) {
            return -1;
        }
        //盒图的阈值系数
        double coefficientOutlier = buffer.getDouble(4);
        //盒图的阈值系数
        double coefficient = buffer.getDouble(5);
        //总数
        long totalNumber = buffer.getLong(9);
        double startValue = buffer.getDouble(1);
        double endValue = buffer.getDouble(2);
        //分块数
        int sliceSize = buffer.getInt(3);

        double threshold = calcBoxPlotThreshold(values, totalNumber, coefficientOutlier);
        // Thresholds are in bucket units. Clamping to sliceSize keeps the subList end within the
        // sliced buckets, and the cast drops the fraction, so 3.5 keeps buckets 0 to 2.
        if (threshold > sliceSize) {
            threshold = sliceSize;
        }
        List<Integer> data = values.subList(0, (int) threshold);
        int newCount = getDataCount(data);
        //盒图的阈值系数
        threshold = calcBoxPlotThreshold(data, newCount, coefficient);
        if (threshold > sliceSize) {
            threshold = sliceSize;
        }
        // Converts the bucket position back to a value: start 0, end 100, sliceSize 50 and
        // threshold 3.5 give 3.5 * 2 + 0 = 7.
        return (threshold * ((endValue - startValue) / sliceSize)) + startValue;
    }

    private static int getDataCount(List<Integer> data){
        return data.stream().mapToInt(value -> value).sum();
    }

    public static double getOutlierByNsigma(Row buffer) {
        List<Integer> values = new ArrayList<Integer>(buffer.getList(0));
        if (CollectionUtils.isEmpty(values) || buffer.getLong(9) == 0) {
            return -1;
        }
        //分块的起始数据
        double start = buffer.getDouble(1);
        double endValue = buffer.getDouble(2);
        //分块数
        int sliceSize = buffer.getInt(3);
        //总值
        double sum = buffer.getDouble(8);
        //总数
        long totalNumber = buffer.getLong(9);
        //N-sigma的异常系数
        double nSigOutlier = buffer.getDouble(6);
        //N-sigma的阈值系数
        double nSig = buffer.getDouble(7);

        double step = (endValue - start) / sliceSize;

        // The first pass takes its mean from the exact value sum in slot 8, but calcStd measures
        // deviations from each bucket's lower bound.
        DataBlockInfo datainfo = new DataBlockInfo();
        datainfo.setTotalNumber(totalNumber);
        datainfo.setnSig(nSigOutlier);
        datainfo.setStart(start);
        datainfo.setStep(step);
        datainfo.setSum(sum);
        datainfo.setValues(values);


        //计算阈值的位置
        double threshold = calcNsigmaThreshold(datainfo);

        double length = endValue - start;
        //这里需要做的的是将阈值的位置换算成在values中的位置。进行目前的数据阈值的计算
        int index = (int) (((threshold - start) / length) * sliceSize);
        // Clamped so subList stays within the sliced buckets; the cast truncates, so a threshold
        // inside bucket k keeps buckets 0 to k-1.
        if (index > sliceSize) {
            index = sliceSize;
        }
        List<Integer> data = values.subList(0, index);
        sum = 0.0;
        long tmpCount = 0L;
        // The trimmed sum is rebuilt from bucket lower bounds, i * step + start, because the raw
        // values of the kept buckets are not stored.
        for (int i = 0; i < data.size(); i++) {
            sum = sum + ((i * step) + start) * data.get(i);
            tmpCount = tmpCount + data.get(i);
        }
        DataBlockInfo secondPassInfo = new DataBlockInfo();
        secondPassInfo.setnSig(nSig);
        secondPassInfo.setStart(start);
        secondPassInfo.setStep(step);
        secondPassInfo.setSum(sum);
        secondPassInfo.setValues(data);
        secondPassInfo.setTotalNumber(tmpCount);
        return calcNsigmaThreshold(secondPassInfo);
    }

    private static double calcBoxPlotThreshold(List<Integer> values, long size, Double coefficient) {
        // Quartiles are found by cumulative count: Q1 is the first bucket whose running total
        // exceeds floor(size / 4), and Q3 is the first exceeding floor(3 * size / 4). Example:
        // counts [2, 3, 5] with size 10 give Q1 = 1 and Q3 = 2, so coefficient 1.5 yields 2 + 1.5
        // * 1 = 3.5. If no bucket is reached, both quartiles stay 0.
        double minIndex = Math.floor(size * 0.25);
        double maxIndex = Math.floor(size * 0.75);
        double valueQ1 = 0;
        double valueQ3 = 0;
        long tmpCount = 0;
        boolean isGetMinIndexFlag = false;
        for (int i = 0; i < values.size(); i++) {
            tmpCount += values.get(i);
            if (tmpCount > minIndex && !isGetMinIndexFlag) {
                valueQ1 = i;
                isGetMinIndexFlag = true;
            }
            if (tmpCount > maxIndex) {
                valueQ3 = i;
                break;
            }
        }
        // A null coefficient falls back to 1.5; the callers here pass primitive doubles, which box
        // to non-null values.
        double para = coefficient != null ? coefficient : 1.5;
        return valueQ3 + para * (valueQ3 - valueQ1);
    }

    /**
     * N-sigma 阈值计算
     *
     * @param dataInfo 数据
     * @return N-Sigma点
     */
    private static double calcNsigmaThreshold(DataBlockInfo dataInfo) {
        List<Integer> values = dataInfo.getValues();
        double sum = dataInfo.getSum();
        long totalNumber = dataInfo.getTotalNumber();
        double step = dataInfo.getStep();
        double start = dataInfo.getStart();
        double nSig = dataInfo.getnSig();
        if (totalNumber == 0) {
            LOGGER.error("totalNumer is 0. totalNumber can not be divided by.");
        }
        //均值; when no bucket is left below the cutoff, the lower bound of the first bucket left out
        double meansValue = totalNumber == 0 ? values.size() * step + start : sum / totalNumber;
        //标准差
        double stdValue = totalNumber == 0 ? 0 : calcStd(values, meansValue, totalNumber, step, start);

        // Unlike the box plot, a coefficient of 0 counts as unset and becomes 1.5. Example: counts
        // [0, 2, 2] with start 0, step 10, sum 30 and count 4 give mean 7.5 and deviation sqrt(325
        // / 4) ≈ 9.01, so N = 2 gives about 25.53.
        double para = nSig != 0 ? nSig : 1.5;
        return meansValue + para * stdValue;
    }


    /**
     * 计算标准差
     *
     * @param values      分布数据
     * @param means       均值
     * @param totalNumber 总数
     * @param step        分块步长
     * @param start       起始值
     * @return 标准差
     */
    private static double calcStd(List<Integer> values, double means, long totalNumber, double step, double start) {
        //偏差平方和
        double sumOfSquare = 0.0;
        // Population deviation: each bucket stands for its lower bound weighted by its count, and
        // the total is divided by totalNumber, not totalNumber - 1.
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == 0) {
                continue;
            }
            double value = (i * step) + start;
            int number = values.get(i);
            sumOfSquare = sumOfSquare + Math.pow(value - means, 2) * number;
        }
        return Math.sqrt(sumOfSquare / totalNumber);
    }

}
