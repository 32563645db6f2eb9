/*
 * Finds root-cause KPIs for each object. Its KPI series are cut at record 60, the later part is
 * reduced by PCA, scaled to 0..1 and clustered with DBScan, and KPIs whose cluster label is 0
 * become candidates. Each candidate is scored by how sharply its values rise across a six-sample
 * window, once over its series from record 54 on and once over its first 60 values. A candidate is
 * kept only if the first score exceeds 100 and also exceeds the second. Results of all objects are
 * appended into one list, and the class holds no state besides its logger.
 */
package com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms;

import com.huawei.cloudsop.networkalgorithmcbb.common.DBScan;
import com.huawei.cloudsop.networkalgorithmcbb.common.DataPoint;
import com.huawei.cloudsop.networkalgorithmcbb.common.PCA;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.ejml.simple.SimpleMatrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述 基于PCA和多指标的归因算法工具
 *
 */
public final class RootCauseKpiUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(RootCauseKpiUtil.class);

    private RootCauseKpiUtil() {

    }

    /**
     * PCA处理多个KPI一段时间的时间序列
     *
     * @param optmObjList 多个KPI一段时间的时间序列
     * @return 降维结果
     */
    public static List<KpiTimeSeq> checkFault(List<NPTMObj> optmObjList) {
        List<KpiTimeSeq> kpiTimeList = new ArrayList<>(1);
        for (NPTMObj npTmObj : optmObjList) {
            List<List<Double>> inputDoubleList = new ArrayList<>();
            List<List<Double>> inputArrayExList = new ArrayList<>();
            List<List<Double>> inputArrayRefList = new ArrayList<>();
            fillInputArrList(npTmObj, inputDoubleList, inputArrayExList, inputArrayRefList);
            double[][] newSampleArray = getNewArrayAndPCA(inputDoubleList);
            // Objects whose PCA output has no rows or no columns are logged and skipped, so they
            // add nothing to the result.
            if (newSampleArray.length == 0 || newSampleArray[0].length == 0) {
                LOGGER.error("newSampleArray is null");
                continue;
            }

            // The returned indexes are used as positions in the KPI list, and the same positions
            // select the before-change and reference lists filled above.
            List<Integer> noisyCauseIndex = normalAndDBScan(newSampleArray);
            kpiTimeList.addAll(getTimeScoreAndKpi(noisyCauseIndex, inputArrayExList, inputArrayRefList, npTmObj));
        }
        return kpiTimeList;
    }

    private static List<KpiTimeSeq> getTimeScoreAndKpi(List<Integer> noisyCauseIndex, List<List<Double>> inputArrayExList,
                                                       List<List<Double>> inputArrayRefList, NPTMObj npTmObj) {
        // 计算异常归因指标的中异常信号与异常之前的信号的比值
        List<Integer> timeScoreList = new ArrayList<>(1);
        List<KpiTimeSeq> causeKpiList = new ArrayList<>(1);
        for (int causeInd : noisyCauseIndex) {
            List<Double> arrList = inputArrayExList.get(causeInd);
            int windowLen = 6;
            // The series starts six records before record 60, so getMaxKpi's first visited
            // position, 6, is record 60 with a full earlier window behind it.
            int timeScore = getMaxKpi(arrList, windowLen);

            // 比较ref比值与ex比值的大小
            if (timeScore > 100) {
                List<Double> kpiTimeSerial = inputArrayRefList.get(causeInd);
                int timeScoreRef = getMaxKpi(kpiTimeSerial, windowLen);
                if (timeScore > timeScoreRef) {
                    timeScoreList.add(timeScore);
                    causeKpiList.add(npTmObj.getKpiTimeSeq().get(causeInd));
                }
            }
        }
        List<KpiTimeSeq> causekpiTimeList = new ArrayList<>(1);
        // With more than three kept causes they are reordered by ascending score, and with three
        // or fewer they keep their KPI order.
        if (timeScoreList.size() > 3) {
            // Positions of the causes, ordered by ascending score.
            List<Integer> order = new ArrayList<>(timeScoreList.size());
            for (int i = 0; i < timeScoreList.size(); i++) {
                order.add(i);
            }
            // List.sort is stable, so causes with equal scores keep their KPI order.
            order.sort(Comparator.comparing(timeScoreList::get));
            for (int ind : order) {
                causekpiTimeList.add(causeKpiList.get(ind));
            }
        } else {
            causekpiTimeList.addAll(causeKpiList);
        }
        return causekpiTimeList;
    }

    private static List<Integer> normalAndDBScan(double[][] newSampleArray) {
        // normal(归一化)
        double maxSample = 0.0;
        // The maximum starts at 0.0 while the minimum starts at the first value, so the upper
        // bound used for scaling is never below 0.
        double minSample = newSampleArray[0][0];
        for (double[] rowArray : newSampleArray) {
            for (double sampleVal : rowArray) {
                if (maxSample < sampleVal) {
                    maxSample = sampleVal;
                }
                if (minSample > sampleVal) {
                    minSample = sampleVal;
                }
            }
        }
        // Every value of the PCA output is scaled by one shared range. For example, with min -2
        // and max 6 the range is 8, and a value of 2 becomes 0.5. A zero range scales all to 0.
        double diffMaxMin = maxSample - minSample;
        // Each PCA output row becomes one data point, so point i stands for input row i, including
        // any padding rows.
        ArrayList<DataPoint> dataPointList = new ArrayList<>(newSampleArray.length);
        for (double[] rowArray : newSampleArray) {
            List<Double> dataList = new ArrayList<>(rowArray.length);
            for (double sampleValue : rowArray) {
                double scaleNewSample = diffMaxMin == 0 ? 0 : (sampleValue - minSample) / diffMaxMin;
                dataList.add(scaleNewSample);
            }
            DataPoint dataPoint = new DataPoint(dataList);
            dataPointList.add(dataPoint);
        }
        // 聚类
        DBScan dbScan = new DBScan(0.05, 5);
        // DBScan is built with 0.05 and 5 as given, and its label list is read by position.
        List<Integer> clusterResult = dbScan.processDBScan(dataPointList);
        LOGGER.warn("clusterResult:{}", clusterResult.toString());
        List<Integer> noisyCauseIndex = new ArrayList<>(1);
        for (int i = 0; i < clusterResult.size(); i++) {
            // Only rows labelled 0 are returned, and rows with any other label are dropped.
            if (0 == clusterResult.get(i)) {
                noisyCauseIndex.add(i);
            }
        }
        return noisyCauseIndex;
    }

    /**
     * Copies the rows into a rectangular array whose width is fixed by the first row. Longer rows
     * are cut, and shorter ones, including the empty padding rows, are left as zeros. PCA built
     * with argument 2 then transforms the array, and its matrix is turned back into a 2-D array.
     */
    private static double[][] getNewArrayAndPCA(List<List<Double>> inputDoubleList) {
        int rowCount = inputDoubleList.size();
        int columnCount = inputDoubleList.get(0).size();
        double[][] inputArray = new double[rowCount][columnCount];
        int xRow = 0;
        for (List<Double> row : inputDoubleList) {
            if (xRow >= rowCount) {
                break;
            }
            int yCol = 0;
            for (double col : row) {
                if (yCol >= columnCount) {
                    break;
                }
                inputArray[xRow][yCol] = col;
                yCol++;
            }
            xRow = xRow + 1;
        }
        PCA pca = new PCA(2);
        SimpleMatrix newSampleInCause = pca.transform(inputArray);
        return PCA.getArrayFromMatrix(newSampleInCause);
    }

    /**
     * For each KPI, three lists are filled in KPI order: values from record 60 on for PCA, values
     * from record 54 on for the after-change score, and the first min(60, size) records for the
     * reference score. Example: 100 records give 40, 46 and 60 values.
     */
    private static void fillInputArrList(NPTMObj npTmObj, List<List<Double>> inputDoubleList, List<List<Double>> inputArrayExList,
                                         List<List<Double>> inputArrayRefList) {
        int index = 60;
        for (KpiTimeSeq kpiTimeSeq : npTmObj.getKpiTimeSeq()) {
            List<KpiRecord> recordList = kpiTimeSeq.getKpiRecordList();
            int recordLen = recordList.size();
            List<Double> valArrList = new ArrayList<>(recordLen);
            for (int i = index; i < recordLen; i++) {
                valArrList.add(recordList.get(i).getKpiValue());
            }
            inputDoubleList.add(valArrList);
            List<Double> exValArrList = new ArrayList<>(1);
            // If the series has 54 records or fewer, this list stays empty.
            for (int i = index - 6; i < recordLen; i++) {
                exValArrList.add(recordList.get(i).getKpiValue());
            }
            inputArrayExList.add(exValArrList);
            List<Double> refValArrList = new ArrayList<>();
            int maxLen = index > recordLen ? recordLen : index;
            for (int i = 0; i < maxLen; i++) {
                refValArrList.add(recordList.get(i).getKpiValue());
            }
            inputArrayRefList.add(refValArrList);
        }
        // Padding runs after the loops, so the real KPIs keep positions 0 to n-1 in all three
        // lists.
        extendArrayList(inputDoubleList, inputArrayExList, inputArrayRefList);
    }

    @SafeVarargs
    private static void extendArrayList(List<List<Double>>...arrayLists) {
        // Any list with fewer than 10 entries gets exactly five empty lists appended, and lists
        // with 10 or more are left unchanged. Example: 7 KPIs become 12 rows.
        for (List<List<Double>> arrayList : arrayLists) {
            if (arrayList.size() < 10) {
                for (int i = 0; i < 5; i++) {
                    List<Double> valArrList = new ArrayList<>();
                    arrayList.add(valArrList);
                }
            }
        }
    }

    /**
     * At each position i from windowLen up to size minus windowLen, the sumArray value for [i,
     * i+windowLen) is divided by the value for [i-windowLen, i) and truncated to int. A zero later
     * sum scores 1, and a zero earlier sum scores the later sum itself. Lists with fewer than
     * 2*windowLen+1 values visit no position. Example: a later sum of 300 over an earlier sum of 2
     * gives 150.
     */
    private static int getMaxKpi(List<Double> arrList, int windowLen) {
        int[] newKpiTimeSerial = new int[arrList.size()];
        for (int i = windowLen; i < arrList.size() - windowLen; i++) {
            if (Double.compare(0, AlgorithmUtil.sumArray(arrList, i, i + windowLen)) == 0) {
                newKpiTimeSerial[i] = 1;
            } else if (Double.compare(0, AlgorithmUtil.sumArray(arrList, i - windowLen, i)) == 0) {
                newKpiTimeSerial[i] =
                    (int) (AlgorithmUtil.sumArray(arrList, i, i + windowLen) / 1.0);
            } else {
                newKpiTimeSerial[i] =
                    (int) (AlgorithmUtil.sumArray(arrList, i, i + windowLen) /
                        AlgorithmUtil.sumArray(arrList, i - windowLen, i));
            }
        }
        // The maximum starts at 0, so negative ratios and unvisited positions never push the
        // result below 0.
        int maxKpi = 0;
        for (int eachKpi : newKpiTimeSerial) {
            if (maxKpi < eachKpi) {
                maxKpi = eachKpi;
            }
        }
        return maxKpi;
    }
}
