/*
 * Static statistics helpers: mean, population standard deviation, the latest values by timestamp,
 * and two outlier thresholds, n-sigma and box-plot. Both outlier methods work in two passes. They
 * compute a threshold with one coefficient, drop values above it from a copy, then return a
 * threshold computed from what remains with a second coefficient. calcMean, calcStd and
 * calcBoxPlotThreshold remove nulls from the list they are given, so that list is changed in
 * place.
 */
package com.huawei.cloudsop.networkalgorithmcbb.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;

public final class CommonAlgorithm
{
    // 未传入均值时使用的标记值
    private static final double ERROR_VALUE = -1.879048191e9;
    
    private CommonAlgorithm()
    {
        
    }
    
    public static double calcMean(final List<Double> data)
    {
        if (CollectionUtils.isEmpty(data))
        {
            return 0;
        }
        
        // Removes nulls from the caller's list in place; a list holding only nulls then counts as
        // empty and gives 0.
        data.removeAll(Collections.singleton(null));
        if (CollectionUtils.isEmpty(data))
        {
            return 0;
        }
        
        double mean = 0;
        for (Double dataValue : data)
        {
            mean += dataValue;
        }
        // Example: [1, null, 3] loses the null, sums to 4 over size 2, mean 2.
        mean /= data.size();
        return mean;
    }
    
    public static double calcStd(List<Double> data)
    {
        // Passing the sentinel makes calcStd compute the mean itself.
        return calcStd(data, ERROR_VALUE);
    }
    
    /* 计算标准差 */
    public static double calcStd(List<Double> data, double mean)
    {
        if (CollectionUtils.isEmpty(data))
        {
            return 0;
        }
        
        data.removeAll(Collections.singleton(null));
        if (CollectionUtils.isEmpty(data))
        {
            return 0;
        }
        
        double usedMean = mean;
        if (Double.compare(usedMean, ERROR_VALUE) == 0)
        {
            usedMean = CommonAlgorithm.calcMean(data);
        }
        
        // 计算标准差
        double std = 0;
        for (Double value : data)
        {
            std += (value - usedMean) * (value - usedMean);
        }
        // Divides by n, not n - 1, so this is the population deviation. Example: [1, 3] has mean
        // 2, squared deviations 1 + 1 = 2, 2 / 2 = 1, sqrt gives 1.
        std /= data.size();
        return Math.sqrt(std);
    }

    /* 按时间排序后取最近round个值 */
    public static List<Double> getSortedRoundValues(List<Double> dataList,
        List<Long> timeList, int round)
    {
        // The lists are paired by index, so dataList must be at least as long as timeList or
        // get(i) throws; round 0 yields an empty list.
        if (CollectionUtils.isEmpty(dataList)
            || CollectionUtils.isEmpty(timeList)
            || round < 0)
        {
            return null;
        }
        
        //保证按照时间有序
        TreeMap<Long, Double> timeValues = new TreeMap<Long, Double>();
        for (int i = 0; i < timeList.size(); i++)
        {
            // Duplicate timestamps share one key, so the later pair overwrites the earlier one.
            timeValues.put(timeList.get(i), dataList.get(i));
        }
        List<Double> result = new ArrayList<>(timeValues.values());
        
        // Keeps the last round values in ascending time order; a round larger than the count
        // returns all values. The result is a subList view of the new list.
        return result.subList(Math.max(0, result.size() - round), result.size());
    }

    /* Nsigma方法获取异常点 */
    public static double getOutlierByNsigma(List<Double> dataList,
        Double nOutlier,
        double nSig)
    {
        if (CollectionUtils.isEmpty(dataList))
        {
            return -1;
        }
        
        // Works on a copy so the caller's list is not trimmed; calcMean inside the threshold call
        // strips nulls from this copy, so the loop below never unboxes a null.
        List<Double> tempValues = new ArrayList<>(dataList);
        double nThreshold = calcNsigmaThreshold(tempValues, nOutlier);
        
        Iterator<Double> it = tempValues.iterator();
        while (it.hasNext())
        {
            Double entry = it.next();
            if (entry > nThreshold)
            {
                it.remove();
            }
        }
        // Example with nOutlier 1: [1, 1, 1, 1, 100] has mean 20.8 and std about 39.6, threshold
        // about 60.4, so 100 is dropped; the remaining [1, 1, 1, 1] have std 0 and give
        // nSig-independent result 1.
        return calcNsigmaThreshold(tempValues, nSig);
    }
    
    /* 计算Nsigma阈值 */
    public static double calcNsigmaThreshold(List<Double> dataList, Double nSig)
    {
        if (CollectionUtils.isEmpty(dataList))
        {
            return -1;
        }

        // A null coefficient falls back to 1.5.
        double para = nSig != null ? nSig : 1.5;
        
        double mean = calcMean(dataList);
        double sigma = calcStd(dataList, mean);
        
        return mean + para * sigma;
    }
    
    /* Box-Plot方法获取异常点 */
    public static double getOutlierByBoxPlot(List<Double> dataList,
        double coefficientOutlier,
        double coefficient)
    {
        if (CollectionUtils.isEmpty(dataList))
        {
            return -1;
        }
        
        // The copy is cleaned of nulls and sorted by calcBoxPlotThreshold, leaving the caller's
        // list untouched.
        List<Double> tempValues = new ArrayList<>(dataList);
        double nThreshold =
            calcBoxPlotThreshold(tempValues, coefficientOutlier);
        
        Iterator<Double> it = tempValues.iterator();
        while (it.hasNext())
        {
            Double entry = it.next();
            if (entry > nThreshold)
            {
                it.remove();
            }
        }
        return calcBoxPlotThreshold(tempValues, coefficient);
    }
    
    /* 计算box-plot阈值 */
    private static double calcBoxPlotThreshold(List<Double> dataList,
        Double coefficient)
    {
        if (CollectionUtils.isEmpty(dataList))
        {
            return -1;
        }

        dataList.removeAll(Collections.singleton(null));
        if (CollectionUtils.isEmpty(dataList))
        {
            return -1;
        }
        
        double para = coefficient != null ? coefficient : 1.5;
        
        // Sorts the given list in place; the quartiles below are read by index from it.
        Collections.sort(dataList);
        
        //四分位距
        double q25 = Math.floor(0.25 * dataList.size());
        // Quartiles are taken at indices floor(0.25n) and floor(0.75n) without interpolation;
        // 0.75n < n keeps the index in range. Example: sorted [1, 2, 3, 10] gives indices 1 and 3,
        // values 2 and 10, IQR 8, and with 1.5 a threshold of 10 + 12 = 22.
        double q75 = Math.floor(0.75 * dataList.size());
        double q75Value = dataList.get((int)q75);
        double q25Value = dataList.get((int)q25);
        double iqrValue = q75Value - q25Value;
        
        return q75Value + para * iqrValue;
    }
}
