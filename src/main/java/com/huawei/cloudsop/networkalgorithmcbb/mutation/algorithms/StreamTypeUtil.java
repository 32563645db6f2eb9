/*
 * Classifies a KPI series as cyclic and smooth, cyclic with spikes, or unsupported. It cuts the
 * series into 288-sample blocks and tests each block against a moving average of the whole series.
 * Each block is checked for resemblance to the other blocks, for a large enough relative
 * amplitude, and for small noise around the average. The series is typed when more than 70% of
 * blocks pass all three checks. The smoothness check runs first with threshold 0.12 and, if that
 * fails, with 0.4, while the other two results are reused.
 */
package com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms;

import com.huawei.cloudsop.networkalgorithmcbb.common.CommonAlgorithm;
import com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms.stl.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StreamTypeUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamTypeUtil.class);
    private StreamTypeUtil() {

    }

    /**
     * At least 864 values, that is three blocks, are required, and a trailing partial block is
     * left out of every check. Example: 1000 values make 3 blocks covering the first 864.
     */
    public static StreamType checkDataType(List<Double> values) {
        // Not enough data
        if (CollectionUtils.isEmpty(values) || values.size() < 864) {
            LOGGER.error("Data is not enough");
            return StreamType.UNKNOW;
        }
        // The average is computed once over the whole series with window 71 and then cut at the
        // same block bounds as the raw values.
        List<Double> movingAveValues = CommonUtils.multiplyMovingAverage(values, 71);
        Map<Integer, List<Double>> valueMap = new HashMap<>(1);
        Map<Integer, List<Double>> movingAveValueMap = new HashMap<>(1);
        int round = values.size() / 288;
        for (int i = 0; i < round; i++) {
            valueMap.put(i, values.subList(i * 288,
                    (i + 1) * 288));
            movingAveValueMap.put(i, movingAveValues.subList(i * 288,
                    (i + 1) * 288));
        }
        List<Boolean> similarFlag = checkSimilar(movingAveValueMap, round);
        List<Boolean> amplitudeFlag = checkAmplitude(movingAveValueMap, round);
        List<Boolean> smoothFlag = checkSmooth(valueMap, movingAveValueMap, round, 0.12);
        // Example: with 3 blocks all 3 must pass, since 2 of 3 is about 0.67, which is not above
        // 0.7.
        boolean isReachRatio = isReachRatio(round, similarFlag, amplitudeFlag, smoothFlag, 0.7);
        if (isReachRatio) {
            return StreamType.CYCLE_SMOOTH;
        }

        // Only the smoothness check is redone with the looser 0.4, and the similarity and
        // amplitude results stay the same.
        smoothFlag = checkSmooth(valueMap, movingAveValueMap, round, 0.4);
        isReachRatio = isReachRatio(round, similarFlag, amplitudeFlag, smoothFlag, 0.7);
        if (isReachRatio) {
            return StreamType.CYCLE_LESS_SMOOTH;
        }
        LOGGER.error("Data is unknown stream type");
        return StreamType.UNKNOW;
    }

    /**
     * Counts the blocks that pass all three checks and requires their share to be strictly above
     * ratio. With 10 blocks and ratio 0.7, that means at least 8.
     */
    private static boolean isReachRatio(int round, List<Boolean> similarFlag, List<Boolean> amplitudeFlag,
                                        List<Boolean> smoothFlag, double ratio) {
        int trueNum = 0;
        for (int i = 0; i < round; i++) {
            if (similarFlag.get(i) && amplitudeFlag.get(i) && smoothFlag.get(i)) {
                trueNum++;
            }
        }
        double ratioTrue = 1.0 * trueNum / round;
        return ratioTrue > ratio;
    }

    /**
     * A block passes when the standard deviation of raw minus average, divided by the range of the
     * average in that block, is at most threshold. Example: std 6 over range 100 gives 0.06, which
     * passes at 0.12.
     */
    private static List<Boolean> checkSmooth(Map<Integer, List<Double>> valueMap, Map<Integer, List<Double>> movingAveValueMap, int round, double threshold) {
        List<Boolean> checkResult = new ArrayList<>(1);
        for (int i = 0; i < round; i++) {
            List<Double> oneValue = valueMap.get(i);
            List<Double> secValue = movingAveValueMap.get(i);
            List<Double> diff = new ArrayList<>(1);
            int len = oneValue.size();
            for (int k = 0; k < len; k++) {
                diff.add(oneValue.get(k) - secValue.get(k));
            }
            double std = CommonAlgorithm.calcStd(diff);
        	double maxMovValue = Collections.max(secValue);
        	double minMovValue = Collections.min(secValue);
        	// A block whose average is flat, or whose maximum is exactly positive zero, passes
        	// without the ratio, which also avoids dividing by zero.
        	if (0L == Double.doubleToLongBits(maxMovValue) || 0 == Double.compare(maxMovValue, minMovValue)) {
        		checkResult.add(true);
        		continue;
        	}
            if (std / (maxMovValue - minMovValue) > threshold) {
                checkResult.add(false);
            } else {
                checkResult.add(true);
            }
        }
        return checkResult;
    }

    /**
     * A block passes when (max - min) / max of its moving average is at least 0.2. Example: max 50
     * and min 45 give 0.1, so the block fails.
     */
    private static List<Boolean> checkAmplitude(Map<Integer, List<Double>> movingAveValueMap, int round) {
        List<Boolean> checkResult = new ArrayList<>(1);
        for (int i = 0; i < round; i++) {
            List<Double> oneValue = movingAveValueMap.get(i);
            Double maxValue = Collections.max(oneValue);
            Double minValue = Collections.min(oneValue);
            // A maximum of exactly positive zero fails the block before the division.
            if (0L == Double.doubleToLongBits(maxValue)) {
            	checkResult.add(false);
            	continue;
            }
            if ((maxValue - minValue) / maxValue < 0.2) {
                checkResult.add(false);
            } else {
                checkResult.add(true);
            }
        }
        return checkResult;
    }

    /**
     * Each block counts itself plus every other block for which the residual std over the two
     * blocks' combined range is below 0.2. It passes when that count divided by round is at least
     * 0.7. Example: with 3 blocks, a block with one similar neighbour scores 2/3 and fails. Every
     * block is compared with all others, so the work grows with the square of the block count.
     */
    private static List<Boolean> checkSimilar(Map<Integer, List<Double>> movingAveValueMap, int round) {
        List<Boolean> checkResult = new ArrayList<>(1);
        for (int i = 0; i < round; i++) {
            List<Double> oneValue = movingAveValueMap.get(i);
            int similarNum = 0;
            for (int j = 0; j < round; j++) {
                if (i == j) {
                    similarNum++;
                } else {
                    List<Double> secValue = movingAveValueMap.get(j);
                    double maxValue = Math.max(Collections.max(oneValue), Collections.max(secValue));
                    double minValue = Math.min(Collections.min(oneValue), Collections.min(secValue));
					// Pairs with a flat combined range, or with a maximum of exactly positive
					// zero, are skipped and not counted, yet they still weigh in the denominator
					// round.
					if (0L == Double.doubleToLongBits(maxValue) || 0 == Double.compare(maxValue, minValue)) {
						continue;
					}
                    List<Double> diff = new ArrayList<>(1);
                    for (int k = 0; k < oneValue.size(); k++) {
                        diff.add(oneValue.get(k) - secValue.get(k));
                    }
                    double std = CommonAlgorithm.calcStd(diff) / (maxValue - minValue);
                    if (std < 0.2) {
                        similarNum++;
                    }
                }
            }
            double simThres = 1.0 * similarNum / round;
            if (0.7 > simThres) {
                checkResult.add(false);
            } else {
                checkResult.add(true);
            }
        }

        return checkResult;
    }
}
