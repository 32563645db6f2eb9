package com.huawei.nce.analyzer.baseoperator.udaf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.cloudsop.odaehelper.SharedSpark;

import org.apache.spark.sql.Row;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The aggregates of udaf/ through SQL over two groups spread over three partitions, so partial buffers are merged.
 * In g2 the code skips the row with a = E (t 4000) and the one with a null (t 5000).
 */
class UdafOperatorsTest {
    private static final double E = -1.879048191E9;

    @BeforeAll
    static void table() {
        SharedSpark.spark().sql("CREATE OR REPLACE TEMP VIEW ut AS SELECT /*+ REPARTITION(3) */ * FROM VALUES "
            + "('g1', 1D, 2D, 3D, 1000L, 'x'), ('g1', 4D, 6D, 5D, 3000L, 'y'), ('g1', 2.5D, 7D, 0.5D, 2000L, 'z'), "
            + "('g2', 8D, 7D, NULL, 1000L, 'p'), ('g2', 5D, NULL, 2D, 2000L, 'q'), "
            + "('g2', " + E + "D, 6D, 6D, 4000L, 'w'), ('g2', NULL, 14D, " + E + "D, 5000L, NULL) "
            + "AS d(g, a, b, c, t, s)");
    }

    /** Runs the aggregates over ut by g and gives column by column the values of g1 and g2. */
    private static List<List<Object>> columns(String aggregates) {
        List<Row> rows = SharedSpark.rows("SELECT g, " + aggregates + " FROM ut GROUP BY g ORDER BY g");
        assertEquals(2, rows.size());
        assertEquals("g1", rows.get(0).get(0));
        return IntStream.range(0, rows.get(0).size()).mapToObj(i -> rows.stream()
            .map(r -> r.get(i)).collect(Collectors.toList())).collect(Collectors.toList());
    }

    @Test
    void cellAggregatesSkipNullAndE() {
        List<List<Object>> c = columns("NIAVG(a, b, c), NISUM(a, b, c), NIMAX(a, b, c), NIMIN(a, b, c), "
            + "NIAND(b), NIOR(b)");
        assertEquals(List.of(31 / 9D, 48 / 7D), c.get(1), "NIAVG");
        assertEquals(List.of(31D, 48D), c.get(2), "NISUM");
        assertEquals(List.of(7D, 14D), c.get(3), "NIMAX");
        assertEquals(List.of(0.5D, 2D), c.get(4), "NIMIN");
        assertEquals(List.of(2D, 6D), c.get(5), "NIAND");
        assertEquals(List.of(7D, 15D), c.get(6), "NIOR");
    }

    @Test
    void countsSkipNullAndE() {
        List<List<Object>> c = columns("NICOUNT(a), NICOUNTMORE(a, 2.5D), NICOUNTMOREOREQUAL(a, 2.5D), "
            + "NICOUNTLESS(a, 2.5D), NICOUNTLESSOREQUAL(a, 2.5D), NICOUNTIN(a, 2.0D, 6.0D)");
        assertEquals(List.of(3D, 2D), c.get(1), "NICOUNT");
        assertEquals(List.of(1D, 2D), c.get(2), "NICOUNTMORE");
        assertEquals(List.of(2D, 2D), c.get(3), "NICOUNTMOREOREQUAL");
        assertEquals(List.of(1D, 0D), c.get(4), "NICOUNTLESS");
        assertEquals(List.of(2D, 0D), c.get(5), "NICOUNTLESSOREQUAL");
        assertEquals(List.of(2D, 1D), c.get(6), "NICOUNTIN");
    }

    @Test
    void timedAggregatesSkipNullAndE() {
        List<List<Object>> c = columns("NILATEST(a, t), NILATESTSTR(s, t), NIMAXTIME(a, t), NIMINTIME(a, t), "
            + "NIOFFSET(a, 1.0D, t), NIEFFECTIVE(a)");
        assertEquals(List.of(4D, 5D), c.get(1), "NILATEST");
        assertEquals(List.of("y", "w"), c.get(2), "NILATESTSTR");
        assertEquals(List.of(3000D, 1000D), c.get(3), "NIMAXTIME");
        assertEquals(List.of(1000D, 2000D), c.get(4), "NIMINTIME");
        assertEquals(List.of(2.5D, 8D), c.get(5), "NIOFFSET");
        assertEquals(List.of(4D, 8D), c.get(6), "NIEFFECTIVE");
    }

    @Test
    void percentilesSkipNullAndE() {
        List<List<Object>> c = columns("NIPERCENTILE(a, 0.75D, 0D, 0D, 0D), "
            + "NIPERCENTILEAVERAGE(a, 0.75D, 0D, 0D, 0D), NIPERCENTILEEX(a, 0.75D, 0D, 0D, 0D)");
        assertEquals(List.of(2.5D, 5D), c.get(1), "NIPERCENTILE");
        assertEquals(List.of(1.75D, 5D), c.get(2), "NIPERCENTILEAVERAGE");
        assertEquals(List.of(2.875D, 6.5D), c.get(3), "NIPERCENTILEEX");
    }

    @Test
    void baselinesSkipNullAndE() {
        List<List<Object>> c = columns("NISABASELINE(a, 2D, 86400000D), NISABASELINEN(a, 2D, t)");
        assertEquals(List.of(2.5D, 6.5D), c.get(1), "NISABASELINE");
        assertEquals(List.of(3.25D, 6.5D), c.get(2), "NISABASELINEN");
    }

    @Test
    void offsetSurvivesATwofoldMerge() {
        List<List<Object>> c = columns("NIOFFSET(a, 1.0D, t), count(DISTINCT b)");
        assertEquals(List.of(2.5D, 8D), c.get(1));
        assertEquals(List.of(3L, 3L), c.get(2));
    }

    @Test
    void percentileWithFourArgumentsSortsAscending() {
        List<List<Object>> c = columns("NIPERCENTILE(a, 0.9D, 0D, 0D), NIPERCENTILE(a, 0.9D, 0D, 0D, 0D)");
        assertEquals(List.of(2.5D, 5D), c.get(1));
        assertEquals(c.get(2), c.get(1));
    }

    /**
     * Daily points up to now on the lines 16 + 2 d (g1) and 7 + d (g2), d in days from now; a point 4.5 days back,
     * null in g1 and E in g2, is skipped (else its half-day step would be the period, which is not supported).
     */
    @Test
    void trendsFitDailyPointsEndingNow() {
        long now = System.currentTimeMillis();
        List<Row> rows = SharedSpark.spark().sql("SELECT g, NILSTREND(v, 2D, 4D, 1D, t), "
            + "NITIMETOTHRESHOLDUP(v, h, 4D, t) FROM (SELECT /*+ REPARTITION(3) */ g, v, h, :now - k * 43200000L AS t "
            + "FROM VALUES ('g1', 16D, 20D, 0L), ('g1', 14D, 20D, 2L), ('g1', 12D, 20D, 4L), ('g1', 10D, 20D, 6L), "
            + "('g1', NULL, 20D, 9L), ('g2', 7D, 10D, 0L), ('g2', 6D, 10D, 2L), ('g2', 5D, 10D, 4L), "
            + "('g2', 4D, 10D, 6L), ('g2', " + E + "D, 10D, 9L) AS d(g, v, h, k)) GROUP BY g ORDER BY g",
            Map.<String, Object>of("now", now)).collectAsList();
        // NILSTREND forecasts 2 - 1 days past the time the aggregation started; the threshold is reached 2 (g1)
        // or 3 (g2) days from now, counted in periods from one day before that time
        assertEquals(18, rows.get(0).getDouble(1), 0.01);
        assertEquals(8, rows.get(1).getDouble(1), 0.01);
        assertEquals(3, rows.get(0).getDouble(2), 0.01);
        assertEquals(4, rows.get(1).getDouble(2), 0.01);
    }
}
