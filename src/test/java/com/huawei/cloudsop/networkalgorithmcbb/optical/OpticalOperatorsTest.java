package com.huawei.cloudsop.networkalgorithmcbb.optical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.cloudsop.odaehelper.SharedSpark;

import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;

import java.util.List;

/**
 * The optical operators through SQL. Group A has values 4, 5, 6 at times 1, 2, 3 and B 10, 12, 0
 * (OCH reads 0 as 13) at times 4, 5, 6; column a is A 1, 1, 0 and B 0, 0, 2. Manual parameters:
 * weights 2 and 10, midRank 6.9, health 0..100, nSigma 3, alpha 0.5, rounds 20 and 12, p4 3.5,
 * p5 -25, effLen 3.
 */
class OpticalOperatorsTest {
    private static final String M = "'2,2.0,10.0,6.9,0,100,3,0.5,20,12,3.5,-25,3', ','";

    private static final String NUM = "-?\\d+\\.\\d+(E-?\\d+)?";

    private static final String TRAIN = "(SELECT /*+ REPARTITION(3) */ g, CAST(x AS FLOAT) x, CAST(l AS FLOAT) l "
        + "FROM VALUES ('A', 0.1, 0), ('A', 0.9, 1), ('A', 0.2, 0), ('A', 0.8, 1), ('A', 0.3, 0), ('A', 0.7, 1), "
        + "('B', 0.5, 0), ('B', 0.4, 1), ('B', 0.6, 0), ('B', 0.1, 1), ('B', 0.2, 0), ('B', 0.3, 1) AS t(g, x, l))";

    private static final String OCH_TRAIN = "NItrainingOchLogisticRegression(x, x, x, x, x, x, x, l, '2,10,0.1', ',')";

    private static final String OTS_TRAIN = "NItrainingOtsLogisticRegression(x, x, x, l, '2,10,0.1', ',')";

    private static List<Row> query(String calls, int partitions) {
        return SharedSpark.rows("SELECT g, " + calls + " FROM (SELECT /*+ REPARTITION(" + partitions + ") */ * "
            + "FROM VALUES ('A', 4D, 1D, 1L), ('A', 5D, 1D, 2L), ('A', 6D, 0D, 3L), ('B', 10D, 0D, 4L), "
            + "('B', 12D, 0D, 5L), ('B', 0D, 2D, 6L) AS t(g, v, a, t)) GROUP BY g ORDER BY g");
    }

    private static void check(List<Row> rows, int col, double a, double b) {
        assertEquals(a, rows.get(0).getDouble(col), 1e-9, "A, column " + col);
        assertEquals(b, rows.get(1).getDouble(col), 1e-9, "B, column " + col);
    }

    @Test
    void ochFeatures() {
        List<Row> rows = query("NIcalcFluctuationFeatureAve(v, " + M + "), NIcalcFluctuationFeatureMin(v, " + M
            + "), NIcalcInterruptFeatureForOch(v - 35D, " + M + "), NIcalcTrendFeatureForOch(v, t, " + M
            + "), NIcalcTrendFeatureShortForOch(v, t, " + M + "), NIcalcExpertFeatureAve(v, " + M
            + ", t), NIcalcExpertFeatureMinForOch(v, " + M + ", 3.5D, t)", 3);
        // 100 * (v - 1) / (u - 1), u the mean 5 or 35 / 3: mean 100, minimum 100 * 3 / 4 or 100 * 9 / (32 / 3)
        check(rows, 1, 100, 100);
        check(rows, 2, 75, 84.375);
        // readings v - 35 at or below -25
        check(rows, 3, 3, 2);
        // EWMA 0.5 over 3 points, slope (s3 - s1) / 2 times 12 = -4.5 x1 + 1.5 x2 + 3 x3
        check(rows, 4, 7.5, 12);
        check(rows, 5, 7.5, 12);
        // 100 * (v - 3.5) / (max - 3.5): mean and minimum
        check(rows, 6, 60, 100 * 24.5 / 28.5);
        check(rows, 7, 20, 100 * 6.5 / 9.5);
    }

    @Test
    void otsFeatures() {
        List<Row> rows = query("NIcalcTrendFeatureForOts(v, t, " + M + "), NIcalcTrendFeatureShortForOts(v, t, " + M
            + "), NIcalcExpertFeatureMinForOts(v, " + M + ", t)", 3);
        check(rows, 1, 7.5, -27);
        check(rows, 2, 7.5, -27);
        // B: the minimum of 100 * (v - 3.5) / 8.5 is negative, so 0
        check(rows, 3, 20, 0);
    }

    /**
     * The OCH scorer once threw ClassCastException in merge. Class 1 weighs OCH
     * trendValue 0.01 and faultTime 0.1 (s = 0.375 for A, 0.32 for B), OTS trendValue 0.05 and
     * thrMin 0.01 (s = 0.05, 0.3); rank = 2 + 8 * sigmoid(s), below midRank 6.9.
     */
    @Test
    void healthScoresOnFixedWeights() {
        List<Row> rows = query(scorers(), 3);
        // A: latest fecAft 0, 0.3 * 100 + 0.7 * (100 - 4.3478 * 6.7413); B: 0.3 * (100 - 4.3478 * 6.6346)
        check(rows, 1, 79, 21);
        // A: latest power 6 > 3.5, 30 + 0.7 * (100 - 3.1579 * 6.1); B: power 0, 0.3 * (100 - 3.1579 * 6.5955)
        check(rows, 2, 87, 24);
    }

    private static String scorers() {
        return "NIcalcOchHealthScore(v, a, v - 35D, t, '0,0,0,0,0,0,0,0.01,0,0,0,0,0,0.1', ',', " + M
            + ", 3.5D), NIcalcOtsHealthScore(v, a, t, '0,0,0,0.05,0,0.01', ',', " + M + ")";
    }

    /**
     * The sample lists once lived in the operator object, so with both groups in one
     * partition B was scored on A's rows as well.
     */
    @Test
    void groupsInOnePartitionKeepTheirOwnRows() {
        List<Row> rows = query("NIcalcExpertFeatureAve(v, " + M + ", t), NIcalcExpertFeatureMinForOch(v, " + M
            + ", 3.5D, t), NIcalcExpertFeatureMinForOts(v, " + M + ", t), " + scorers(), 1);
        check(rows, 1, 60, 100 * 24.5 / 28.5);
        check(rows, 2, 20, 100 * 6.5 / 9.5);
        check(rows, 3, 20, 0);
        check(rows, 4, 79, 21);
        check(rows, 5, 87, 24);
    }

    /**
     * Each class of a group lies in several partitions, and used to be counted
     * once per partition. Rows are drawn at random, so only the weights' count and form are fixed.
     */
    @Test
    void trainersGiveOneWeightPerFeatureAndClass() {
        List<Row> rows = SharedSpark.rows("SELECT g, " + OCH_TRAIN + ", " + OTS_TRAIN + " FROM " + TRAIN
            + " GROUP BY g ORDER BY g");
        for (Row row : rows) {
            assertTrue(row.getString(1).matches("(" + NUM + ",){13}" + NUM), row.getString(1));
            assertTrue(row.getString(2).matches("(" + NUM + ",){5}" + NUM), row.getString(2));
        }
        assertEquals(2, rows.size());
    }

    @Test
    void scorersReadWhatTheTrainersReturn() {
        List<Row> rows = SharedSpark.rows("SELECT g, NIcalcOchHealthScore(v, a, v - 35D, t, och, ',', " + M
            + ", 3.5D), NIcalcOtsHealthScore(v, a, t, ots, ',', " + M + ") FROM VALUES ('A', 4D, 1D, 1L), "
            + "('A', 5D, 1D, 2L), ('A', 6D, 0D, 3L) AS d(g, v, a, t) CROSS JOIN (SELECT " + OCH_TRAIN + " och, "
            + OTS_TRAIN + " ots FROM " + TRAIN + " WHERE g = 'A') GROUP BY g");
        double och = rows.get(0).getDouble(1);
        double ots = rows.get(0).getDouble(2);
        assertTrue(och >= 0 && och <= 100 && och == Math.rint(och), "OCH " + och);
        assertTrue(ots >= 0 && ots == Math.rint(ots), "OTS " + ots);
    }

    @Test
    void malformedManualParametersGiveMinusTwo() {
        check(query("NIcalcFluctuationFeatureAve(v, '2,2.0,10.0', ',')", 3), 1, -2, -2);
    }

    /** A learning rate with a letter where the decimal point belongs. */
    @Test
    void malformedLearningRateGivesTheTrainersErrorText() {
        Row row = SharedSpark.row("SELECT NItrainingOchLogisticRegression(x, x, x, x, x, x, x, l, '2,200,1a', ','), "
            + "NItrainingOtsLogisticRegression(x, x, x, l, '2,200,1x5', ',') FROM " + TRAIN);
        assertEquals("Manual params error", row.getString(0));
        assertEquals("Manual paras error.", row.getString(1));
    }

    /** Of a longer trailing separator, only one character used to be dropped. */
    @Test
    void trainersDropTheWholeTrailingSeparator() {
        Row row = SharedSpark.row("SELECT NItrainingOchLogisticRegression(x, x, x, x, x, x, x, l, '2::10::0.1', '::'), "
            + "NItrainingOtsLogisticRegression(x, x, x, l, '2::10::0.1', '::') FROM " + TRAIN);
        assertTrue(row.getString(0).matches("(" + NUM + "::){13}" + NUM), row.getString(0));
        assertTrue(row.getString(1).matches("(" + NUM + "::){5}" + NUM), row.getString(1));
    }
}
