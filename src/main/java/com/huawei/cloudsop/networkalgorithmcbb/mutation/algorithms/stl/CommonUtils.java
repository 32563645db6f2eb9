/*
 * Moving-average helpers for series with 288 points per cycle. multiplyMovingAverage pads the data
 * with halfWin = (window - 1) / 2 estimated points on each side and then runs a running-sum
 * average, so for an odd window the output is as long as the input and centered. Each padding
 * value is the mean of the points at the matching offset in every whole 288-point cycle of the
 * data.
 */
package com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms.stl;

import com.huawei.cloudsop.networkalgorithmcbb.common.CommonAlgorithm;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public final class CommonUtils {

    private CommonUtils() {}

    public static List<Double> multiplyMovingAverage(List<Double> data, int window) {
        List<Double> leftDataList = getLeftMovAveDataList(data, window);
        List<Double> rightDataList = getRightMovAveDataList(data, window);
        List<Double> dataTwoside = new ArrayList<>(data.size() - window + 1);
        dataTwoside.addAll(leftDataList);
        dataTwoside.addAll(data);
        dataTwoside.addAll(rightDataList);
        List<Double> average = new ArrayList<>(data.size());
        simpleMovingAverage(dataTwoside, window, average);
        return average;
    }

    /**
     * Estimates the halfWin points that would follow the end: entry i averages data[size - 288j +
     * i] over each whole cycle j, the points one, two and more cycles before position size + i.
     * With 600 points there are 2 cycles, and entry 0 averages indices 312 and 24.
     */
    public static List<Double> getRightMovAveDataList(List<Double> data, int window) {
        if (CollectionUtils.isEmpty(data)) {
            return new ArrayList<>(0);
        }
        List<Double> rightDataList = new ArrayList<>(1);
        int num = data.size() / 288;
        int halfWin = (window - 1) / 2;
        for (int i = 0; i < halfWin; i++) {
            List<Double> tmpWinList = new ArrayList<>(1);
            for (int j = 1; j < num + 1; j++) {
                double tmpData = data.get(data.size() - 288 * j + i);
                tmpWinList.add(tmpData);
            }
            rightDataList.add(CommonAlgorithm.calcMean(tmpWinList));
        }
        return rightDataList;
    }

    /**
     * Mirror for the points before index 0: entry i averages data[288j - halfWin + i], the points
     * halfWin - i before each cycle boundary.
     */
    public static List<Double> getLeftMovAveDataList(List<Double> data, int window) {
        if (CollectionUtils.isEmpty(data)) {
            return new ArrayList<>();
        }
        List<Double> leftDataList = new ArrayList<>(1);
        int num = data.size() / 288;
        int halfWin = (window - 1) / 2;
        for (int i = 0; i < halfWin; i++) {
            List<Double> tmpWinList = new ArrayList<>(1);
            for (int j = 1; j < num + 1; j++) {
                double tmpData = data.get(288 * j - halfWin + i);
                tmpWinList.add(tmpData);
            }
            leftDataList.add(CommonAlgorithm.calcMean(tmpWinList));
        }
        return leftDataList;
    }

    /**
     * 基于滑窗实现的数据平滑处理
     *
     * @param data  原始数据
     * @param window  窗口大小
     */
    public static double[] simpleMovingAverage(double[] data, int window) {
        // The result has data.length - window + 1 entries, so window must be at most data.length.
        double[] average = new double[data.length - window + 1];
        simpleMovingAverage(data, window, average);
        return average;
    }

    /**
     * Appends data.size() - window + 1 averages, updating the sum by adding the point entering the
     * window and subtracting the one leaving; data 1, 2, 3, 4 with window 2 appends 1.5, 2.5, 3.5.
     * window must not exceed data.size().
     */
    public static void simpleMovingAverage(List<Double> data, int window, List<Double> average) {
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        double windowSum = 0;
        for (int i = 0; i < window; i++) {
            windowSum += data.get(i);
        }
        average.add(windowSum / window);
        int windowEnd = window;
        int windowStart = 0;
        for (int j = 1; j < data.size() - window + 1; j++) {
            double intervalWindowData = data.get(windowEnd) - data.get(windowStart);
            windowSum += intervalWindowData;
            windowStart++;
            windowEnd++;
            average.add(windowSum / window);
        }
    }

    /**
     * Writes nothing when average is shorter than the number of windows.
     */
    private static void simpleMovingAverage(double[] data, int window, double[] average) {
        if (average.length < data.length - window + 1) {
            return;
        }
        double windowSum = 0;
        for (int i = 0; i < window; i++) {
            windowSum += data[i];
        }
        average[0] = windowSum / window;
        int windowEnd = window;
        int windowStart = 0;
        for (int j = 1; j < data.length - window + 1; j++) {
            double intervalWindowData = data[windowEnd] - data[windowStart];
            windowSum += intervalWindowData;
            windowStart++;
            windowEnd++;
            average[j] = windowSum / window;
        }
    }
}
