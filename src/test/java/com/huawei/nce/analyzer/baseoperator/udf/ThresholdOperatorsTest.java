/*
 * Checks the threshold SQL functions by running one query per test through the shared Spark
 * session and comparing each result column, read by col as list text, with an expected list. Each
 * test puts its cases in the rows of an inline VALUES table, so one query covers ordinary values
 * as well as NULL inputs.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import static com.huawei.nce.analyzer.baseoperator.udf.ScalarMathOperatorsTest.col;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.cloudsop.odaehelper.SharedSpark;

import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;

import java.util.List;

class ThresholdOperatorsTest {
    @Test
    void levelFromUnderscoreThresholds() {
        // The four VALUES rows map, in order, to the four entries of each expected list. The
        // second function always gets the fixed '90_80_70' string, so only v and op change between
        // its rows.
        List<Row> r = SharedSpark.rows("SELECT NIALARMLEVEL(v, s, '90_E1_70', lg), NIOTNTHRESHOLD(v, '90_80_70', op) "
            + "FROM VALUES (75D, NULL, 1, 'gt'), (95D, NULL, 1, 'gt&equal'), (60D, 50D, 4, 'lt'), "
            + "(-1.879048191E9D, NULL, 1, 'gt') AS t(v, s, lg, op)");
        assertEquals("[2, 4, 0, -1]", col(r, 0));
        assertEquals("[1, 3, 3, 0]", col(r, 1));
    }

    @Test
    void boundsAndLevelFromJson() {
        // j has four levels on intervals closed at the left, starting at [90,), and j2 has two
        // levels on intervals open at the left. The last row passes NULL JSON.
        String j = "'[{\"level\":\"1\",\"condition\":\"[90,)\"},{\"level\":\"2\",\"condition\":\"[70,90)\"},"
            + "{\"level\":\"3\",\"condition\":\"[50,70)\"},{\"level\":\"4\",\"condition\":\"[30,50)\"}]'";
        String j2 = "'[{\"level\":\"1\",\"condition\":\"(80,100]\"},{\"level\":\"2\",\"condition\":\"(60,80]\"}]'";
        List<Row> r = SharedSpark.rows("SELECT NITHRESHOLDCRI(j), NITHRESHOLDMAJ(j), NITHRESHOLDSUG(j), "
            + "NITHRESHOLDLEVEL(j, v), NITHRESHOLDVALUE(j, v) FROM VALUES (" + j + ", 75D), (" + j2 + ", 95D), ("
            + j2 + ", 50D), (NULL, 75D) AS t(j, v)");
        assertEquals("[90.0, 100.0, 100.0, -Infinity]", col(r, 0));
        assertEquals("[90.0, 80.0, 80.0, -Infinity]", col(r, 1));
        assertEquals("[50.0, -Infinity, -Infinity, -Infinity]", col(r, 2));
        // 75 falls in [70,90) of j, giving level 2, and 95 falls in (80,100] of j2, giving level
        // 1. 50 matches no j2 interval, so that row expects normal, and so does NULL JSON.
        assertEquals("[2, 1, normal, normal]", col(r, 3));
        // The expected values are the lower bounds of the matched intervals, 70 and 80. An
        // unmatched value gives -Infinity.
        assertEquals("[70.0, 80.0, -Infinity, -Infinity]", col(r, 4));
    }

    @Test
    void beyondCompareAndThreshold2() {
        List<Row> r = SharedSpark.rows("SELECT NIBEYONDCOMPARE(m, c, j), NITHRESHOLD2(c, j) FROM VALUES "
            + "(95D, 90D, 70D), (80D, 90D, NULL), (80D, NULL, 70D), (80D, NULL, NULL), (NULL, 90D, 70D) AS t(m, c, j)");
        // The expected results follow the second column: row one expects 1.0 because 95 is above
        // 70. Row four expects 0.0 because 80 is below 1.797...E308, and a NULL m gives 0.0.
        assertEquals("[1.0, 0.0, 1.0, 0.0, 0.0]", col(r, 0));
        // The expected results take j when it is set, otherwise c, and 1.7976931348623157E308
        // (Double.MAX_VALUE) when both are NULL.
        assertEquals("[70.0, 90.0, 70.0, 1.7976931348623157E308, 70.0]", col(r, 1));
    }
}
