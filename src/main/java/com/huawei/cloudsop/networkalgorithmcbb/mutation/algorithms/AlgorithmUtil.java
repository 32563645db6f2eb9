/*
 * Static helpers that prepare KPI sample series for mutation analysis. They parse a delimited
 * parameter string into doubles, sum an index range, replace -1 gaps with nearby means, and turn
 * unordered timestamped samples into a five-minute grid of at most 2016 points ending at the
 * latest sample. sortAndFillValues runs removeFrontZero and then fillTimeWithInvalid on one shared
 * tail view of a TreeMap, so their edits land in that map. fillInvalidValues calls calcMissValue
 * once per gap, and getNpIgnoreDic supplies the per-module KPI id lists that checkNeedAnalyzer
 * consults.
 */
package com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms;

import com.huawei.cloudsop.networkalgorithmcbb.common.CommonAlgorithm;
import com.huawei.cloudsop.networkalgorithmcbb.common.constant.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 算法相关工具类
 *
 */
public final class AlgorithmUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(AlgorithmUtil.class);

    private AlgorithmUtil() {
    }

    /**
     * 解析手工输入的参数，参数个数需在10到13个之间
     *
     * @param paras paras
     * @param regex regex
     * @return List<Double>
     */
    public static List<Double> obtainManualParas(String paras, String regex) {
        // Blank input or regex yields an empty list, which callers must treat as invalid; a
        // non-empty result always holds 10 to 13 parsed doubles.
        if ((StringUtils.isBlank(paras)) || StringUtils.isBlank(regex)) {
            return new ArrayList<>(0);
        }
        // String.split takes a regular expression and drops trailing empty fields, so "1,2,,"
        // split on "," gives two entries and fails the count check.
        String[] paramArr = paras.split(regex);
        if (paramArr.length < 10 || paramArr.length > 13) {
            return new ArrayList<>(0);
        }
        List<Double> paramList = new ArrayList<>(1);

        // 检查非数值异常，检查空值检查规则
        if (!AlgorithmValidateUtil.checkParamValid(paramList, paramArr)) {
            return new ArrayList<>(0);
        }
        return paramList;
    }

    /**
     * 数组求和
     *
     * @param kpiTimeSerial 传入参数列表
     * @param src           原始数组下标
     * @param dst           要求和到的目标数组下标
     * @return double
     */
    public static double sumArray(List<Double> kpiTimeSerial, int src, int dst) {
        // Adds entries src through dst inclusive; src greater than dst gives 0, and an index
        // outside the list throws IndexOutOfBoundsException. Example: [1,2,3,4] with src 1 and dst
        // 2 returns 5.0.
        if (null == kpiTimeSerial) {
            return 0;
        }
        double result = 0;
        for (int i = src; i <= dst; i++) {
            result += kpiTimeSerial.get(i);
        }
        return result;
    }

    /**
     * 给无效点填充有效值
     *
     * @param values 初始值
     * @return 有效值
     */
    public static List<Double> fillInvalidValues(List<Double> values) {
        // -1 marks an invalid point; result keeps the input length with each -1 replaced, while
        // validValues holds only the real points seen so far, so filled values never feed later
        // fills.
        if (CollectionUtils.isEmpty(values)) {
            return new ArrayList<>(0);
        }
        List<Double> result = new ArrayList<>(1);
        List<Double> validValues = new ArrayList<>(1);
        for (int i = 0;i < values.size(); i++) {
            // For a gap, the sublist passed on starts at the -1 point itself, which calcMissValue
            // skips, so later real points can make up for too few earlier ones.
            if (values.get(i) != -1) {
                result.add(values.get(i));
                validValues.add(values.get(i));
            } else {
                //无效点用附近有效点的均值填充
                result.add(calcMissValue(values.subList(i, values.size()), validValues));
            }
        }

        //缺失率超过30%
        int leastValues = (int)(values.size() * 0.7);
        // At least 70% real points are required, truncated: for 2016 points (int)(2016 * 0.7) is
        // 1411, so 1410 real points return an empty list even though result was fully built.
        if (validValues.size() < leastValues) {
            return new ArrayList<>(0);
        }
        return result;
    }

    /**
     * 数据排序后补齐到2016个数据
     *
     * @param values      初始值
     * @param times       初始时间
     * @param isFirstRise isFirstRise
     * @return 补齐后的数据
     */
    public static List<Double> sortAndFillValues(List<Double> values, List<Long> times, boolean isFirstRise) {
        // Null, not an empty list, signals unusable input here.
        if (CollectionUtils.isEmpty(values) || CollectionUtils.isEmpty(times)) {
            return null;
        }

        // times and values are paired by index, so values must be at least as long as times; a
        // repeated timestamp keeps the later value because TreeMap.put overwrites.
        TreeMap<Long, Double> timeValues = new TreeMap<>();
        for (int i = 0; i < times.size(); i++) {
            timeValues.put(times.get(i), values.get(i));
        }
        // 604500000 ms is 2015 × 300000 ms, so the window from beginTime to lastKey spans at most
        // 2016 five-minute slots.
        long beginTime = timeValues.lastKey() - 604500000L; //往前推算2015个五分钟周期，时间戳为毫秒
        // tailMap is a live view that includes beginTime; the removals and -1 insertions below
        // change timeValues too, and inserted keys must stay at or after beginTime.
        SortedMap<Long, Double> tailTimeValues = timeValues.tailMap(beginTime);
        removeFrontZero(tailTimeValues);

        if (tailTimeValues.isEmpty()) {
            return null;
        }
        // When the earliest remaining sample is later than the nominal start, the grid starts at
        // that sample instead of padding the head with -1.
        if (beginTime < tailTimeValues.firstKey()) {
            beginTime = tailTimeValues.firstKey();
        }
        fillTimeWithInvalid(beginTime, tailTimeValues);
        // The view yields values in ascending time order, giving the padded series ending at the
        // latest sample.
        List<Double> sortAndFillValues = new ArrayList<>(tailTimeValues.values());
        LOGGER.warn("NIcalcMutation_afterSorted_values:{}", sortAndFillValues.toString());
        return sortAndFillValues;
    }

    /**
     * Builds a fresh map on each call, keyed by module name; checkNeedAnalyzer returns false for
     * any KPI id in the module's list. NP-6 gets ids 24558–25086, 16006–19998, the four listed ids
     * and 23820–24096 (upper loop bounds are exclusive); NP6D and NP share one Constants list
     * instance, and PES gets a fixed-size one-element list.
     */
    public static Map<String, List<Integer>> getNpIgnoreDic() {
        List<Integer> ignoreKpiIdList = Constants.IGNORE_KPI_LIST;

        // NP-6模块的指标列表
        List<Integer> normalKpiIdNp6 = new ArrayList<>(1);

        // NP-6添加指标
        for (int k = 24558; k < 25087; k++) {
            normalKpiIdNp6.add(k);
        }
        for (int k = 16006; k < 19999; k++) {
            normalKpiIdNp6.add(k);
        }
        List<Integer> normalList = Arrays.asList(21780, 22567, 23310, 23580);
        normalKpiIdNp6.addAll(normalList);
        for (int m = 23820; m < 24097; m++) {
            normalKpiIdNp6.add(m);
        }

        Map<String, List<Integer>> npIgnoreDic = new HashMap<>(1);
        // PES模块的指标
        npIgnoreDic.put("PES", Arrays.asList(25792));
        npIgnoreDic.put("NP-6", normalKpiIdNp6);
        npIgnoreDic.put("NP6D", ignoreKpiIdList);
        npIgnoreDic.put("NP-3", new ArrayList<>(1));
        npIgnoreDic.put("NP", ignoreKpiIdList);
        npIgnoreDic.put("PEA", new ArrayList<>(1));
        npIgnoreDic.put("TM", new ArrayList<>(1));
        npIgnoreDic.put("TM2Drop", new ArrayList<>(1));
        npIgnoreDic.put("TM1Drop", new ArrayList<>(1));
        return npIgnoreDic;
    }

    /**
     * 将故障上报时间点转换为每一分钟的开始时间
     *
     * @param faultTime 时间戳
     * @return 取整到分钟的时间
     */
    public static long trimTimestamp(long faultTime) {
        // Integer division drops the sub-minute part: 125000 ms becomes 120000. Negative input
        // truncates toward zero, so it rounds up instead.
        return faultTime / (1000 * 60) * (1000 * 60);
    }

    private static void fillTimeWithInvalid(long beginTime, SortedMap<Long, Double> tailTimeValues) {
        // sortedTimes is a snapshot of the keys, so slots put into the map during the loop are not
        // revisited.
        List<Long> sortedTimes = new ArrayList<>(tailTimeValues.keySet());
        int index = 0;
        for (int i = 0; i < sortedTimes.size(); i++) {
            if (sortedTimes.get(i) < beginTime) {
                continue;
            }
            // 缺失的五分钟采样点补-1，并重新检查当前时间点
            if ((sortedTimes.get(i) - beginTime) / 300000L > index) {
                tailTimeValues.put(beginTime + index * 300000L, -1D);
                i--;
            }
            index++;
            // Caps the grid at 2016 slots.
            if (index >= 2016) {
                break;
            }
        }
        long lastTime = tailTimeValues.lastKey();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ", Locale.ENGLISH);
        LOGGER.warn("NIcalcMutation_afterSorted_lastTime:{},{},lastValues:{},startTime:{}.", lastTime, dateFormat.format(lastTime),
                tailTimeValues.get(lastTime), tailTimeValues.firstKey());
    }

    private static void removeFrontZero(SortedMap<Long, Double> tailTimeValues) {
        // Runs only when the first value is positive zero: doubleToLongBits is 0 only for +0.0, so
        // -0.0 is not treated as zero. Leading zeros are removed through the view's iterator up to
        // the first non-zero value.
        double firstValue = tailTimeValues.get(tailTimeValues.firstKey());
        if (0L != Double.doubleToLongBits(firstValue)) {
            return;
        }
        Iterator<Map.Entry<Long, Double>> itMapEntry = tailTimeValues.entrySet().iterator();
        while (itMapEntry.hasNext()) {
            long key = itMapEntry.next().getKey();
            double value = tailTimeValues.get(key);
            if (0L != Double.doubleToLongBits(value)) {
                break;
            }
            itMapEntry.remove();
        }
    }

    private static double calcMissValue(List<Double> allValues, List<Double> validValues) {
        // With 12 or more earlier real points the fill is calcMean of the latest 12; otherwise
        // earlier points are topped up with later real points until 12 are gathered or the list
        // ends, and 0 is returned when none exist.
        if (validValues.size() >= 12) {
            return CommonAlgorithm.calcMean(validValues.subList(validValues.size() - 12, validValues.size()));
        } else {
            List<Double> tempValues = new ArrayList<>(validValues);
            for (Double value : allValues) {
                if (value != -1D) {
                    tempValues.add(value);
                }
                if (tempValues.size() == 12) {
                    break;
                }
            }
            return tempValues.isEmpty() ? 0D : CommonAlgorithm.calcMean(tempValues);
        }
    }
}
