package com.huawei.cloudsop.networkalgorithmcbb.skewnessthreshold.udafs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.cloudsop.odaehelper.SharedSpark;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.junit.jupiter.api.Test;

import java.util.List;

class ThresholdOperatorsTest {
    private static final String OT2 = "NIoutlierThreshold2(v, 0D, 100D, 10, ";

    private static String spread(String values) {
        return " FROM (SELECT /*+ REPARTITION(3) */ * FROM VALUES " + values + ")";
    }

    @Test
    void listThresholdsSkipInvalidValues() {
        List<Row> rows = SharedSpark.rows("SELECT g, NIboxPlot(v, 1.5D, 1D), NInSigma(v, 1D, 2D), "
            + "NInSigmaTwoInputs(v, w, 1D, 2D), NIoutlierThreshold(v, 1.5D, 1D, 1D, 2D)"
            + spread("('a', 1D, 100D), ('a', 2D, 100D), ('a', 3D, 100D), ('a', 4D, NULL), ('a', 100D, NULL), "
            + "('b', 2D, NULL), ('b', 4D, NULL), ('b', 6D, NULL), ('b', 8D, NULL), ('b', -1.879048191E9D, 5D) "
            + "AS t(g, v, w)") + " GROUP BY g ORDER BY g");
        // a: 100 lies past the first pass of both methods; the two-input list is 1, 2, 3, 4 and 100 four times
        assertEquals(RowFactory.create("a", 6D, 2.5 + 2 * Math.sqrt(1.25), 51.25 + 2 * Math.sqrt(2377.1875), 6D),
            rows.get(0));
        // b: E is skipped, so 2, 4, 6, 8 (N-sigma drops 8 in its first pass); the two-input list adds 5
        assertEquals(RowFactory.create("b", 12D, 4 + 2 * Math.sqrt(8D / 3), 4.25 + 2 * Math.sqrt(2.1875), 12D),
            rows.get(1));
    }

    @Test
    void aveHourGivesTheMeanHourOfTheDay() {
        assertEquals("[[a,3], [b,2]]", SharedSpark.rows("SELECT g, NIaveHour(t)" + spread("('a', 7200000L), "
            + "('a', 16200000L), ('b', 90000000L), ('b', 97200000L), ('b', -1879048191L) AS s(g, t)")
            + " GROUP BY g ORDER BY g").toString());
    }

    @Test
    void outlierThreshold2OnHistogram() {
        // a: buckets 0..3 (150 is out of range): box plot 50, N-sigma 10 + 2 * sqrt(200 / 3)
        // b: buckets 4, 4, 6, 6: box plot 80, N-sigma 40
        assertEquals("[[a,50.0], [b,80.0]]", SharedSpark.rows("SELECT g, " + OT2 + "1.5D, 1D, 1D, 2D)"
            + spread("('a', 5D), ('a', 15D), ('a', 25D), ('a', 35D), ('a', 150D), ('b', 40D), ('b', 40D), "
            + "('b', 60D), ('b', 60D) AS t(g, v)") + " GROUP BY g ORDER BY g").toString());
    }

    @Test
    void outlierThreshold2KeepsTopBucketOnMerge() {
        // buckets 0, 1, 10, 10, 10: box plot Q1 1, Q3 10, cut at 10, then 2 -> 20; N-sigma 5 + 2 * 5 = 15
        Row row = SharedSpark.row("SELECT " + OT2 + "1.5D, 1D, 1D, 2D)"
            + spread("(5D), (15D), (100D), (100D), (100D) AS t(v)"));
        assertEquals(20D, row.getDouble(0));
    }

    @Test
    void outlierThreshold2FirstNsigmaPassUsesNOutlier() {
        // box plot 40; N-sigma mean 30, sigma sqrt(500): nOutlier 0.5 cuts at bucket 4 (mean 10, sigma 10),
        // nOutlier 3 keeps all four values
        Row row = SharedSpark.row("SELECT " + OT2 + "0D, 0D, 0.5D, 1D), " + OT2 + "0D, 0D, 3D, 1D)"
            + spread("(0D), (20D), (40D), (60D) AS t(v)"));
        assertEquals(RowFactory.create(40D, 30 + Math.sqrt(500)), row);
    }

    @Test
    void outlierThreshold2NothingLeftGivesTheCutoffBucketBound() {
        // both first passes cut at bucket 0, leaving nothing: N-sigma gave NaN, now start as the box plot
        assertEquals(-100D, SharedSpark.row("SELECT NIoutlierThreshold2(v, -100D, 0D, 10, 1.5D, 1D, 1D, 2D)"
            + spread("(-99D), (-98D), (-97D) AS t(v)")).getDouble(0));
        // 50 is the lower bound of bucket 5, where the first pass cuts: the threshold is that bound
        assertEquals(50D, SharedSpark.row("SELECT " + OT2 + "1.5D, 1D, 3D, 2D)"
            + spread("(50D), (50D), (50D) AS t(v)")).getDouble(0));
    }

    /**
     * z buckets nothing, and a's NULL row lies alone in a partition whose
     * empty buffer used to replace a's range on merge.
     */
    @Test
    void outlierThreshold2SkipsBuffersThatBucketedNothing() {
        assertEquals("[[a,60.0], [z,-1.0]]", SharedSpark.rows("SELECT g, " + OT2 + "1.5D, 1D, 3D, 2D) FROM "
            + "(SELECT /*+ REPARTITION_BY_RANGE(2, bad) */ * FROM (SELECT *, (v IS NULL) AS bad FROM VALUES "
            + "('a', 10D), ('a', 20D), ('a', 30D), ('a', 40D), ('a', CAST(NULL AS DOUBLE)), "
            + "('z', CAST(NULL AS DOUBLE)), ('z', -1.879048191E9D) AS t(g, v))) GROUP BY g ORDER BY g").toString());
    }
}
