/*
 * Checks scalar UDFs over a fixed number of arguments through Spark SQL, mostly on the three-row
 * table T, comparing each result column as text. For max, min, sum and mean, null and
 * -1.879048191E9 count as missing: the result is null when no argument is valid and is otherwise
 * computed on the valid ones alone.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.cloudsop.odaehelper.SharedSpark;

import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

class ScalarMathOperatorsTest {
    /** Row 2 holds a null and the error value E, which the operators skip. */
    private static final String T = " FROM VALUES (1.5D, -2D, 3D, 4.5D, -6D, 8D, 0.25D, 9D), "
        + "(NULL, -1.879048191E9D, 2D, -3D, 5D, NULL, 6D, 1D), (2D, -1D, -3D, -5D, 0D, 1D, 4D, -2D) "
        + "AS t(a, b, c, d, e, f, g, h)";

    /**
     * Maps each row's column i through String.valueOf, so null prints as null and doubles print in
     * Java's own form; IpJsonTimeOperatorsTest reuses it.
     */
    static String col(List<Row> rows, int i) {
        return rows.stream().map(r -> String.valueOf(r.get(i))).collect(Collectors.joining(", ", "[", "]"));
    }

    @Test
    void maxOfValidArguments() {
        List<Row> r = SharedSpark.rows("SELECT NIMAX1(a), NIMAX2(a, b), NIMAX3(a, b, c), NIMAX4(a, b, c, d), "
            + "NIMAX6(a, b, c, d, e, f), NIMAX8(a, b, c, d, e, f, g, h)" + T);
        // Row 2 has only a null and E in a and b, hence null; NIMAX3 there falls back to c = 2.
        assertEquals("[1.5, null, 2.0]", col(r, 0));
        assertEquals("[1.5, null, 2.0]", col(r, 1));
        assertEquals("[3.0, 2.0, 2.0]", col(r, 2));
        assertEquals("[4.5, 2.0, 2.0]", col(r, 3));
        assertEquals("[8.0, 5.0, 2.0]", col(r, 4));
        // Row 2 of NIMAX8 is max(2, -3, 5, 6, 1) = 6 once a, b and f are dropped.
        assertEquals("[9.0, 6.0, 4.0]", col(r, 5));
    }

    @Test
    void minOfValidArguments() {
        List<Row> r = SharedSpark.rows("SELECT NIMIN1(a), NIMIN2(a, b), NIMIN3(a, b, c), NIMIN4(a, b, c, d)" + T);
        assertEquals("[1.5, null, 2.0]", col(r, 0));
        assertEquals("[-2.0, null, -1.0]", col(r, 1));
        assertEquals("[-2.0, 2.0, -3.0]", col(r, 2));
        assertEquals("[-2.0, -3.0, -5.0]", col(r, 3));
    }

    @Test
    void sumOfValidArguments() {
        List<Row> r = SharedSpark.rows("SELECT NISUM1(a), NISUM2(a, b), NISUM3(a, b, c), NISUM4(a, b, c, d), "
            + "NISUM5(a, b, c, d, e)" + T);
        assertEquals("[1.5, null, 2.0]", col(r, 0));
        assertEquals("[-0.5, null, 1.0]", col(r, 1));
        assertEquals("[2.5, 2.0, -2.0]", col(r, 2));
        assertEquals("[7.0, -1.0, -7.0]", col(r, 3));
        assertEquals("[1.0, 4.0, -7.0]", col(r, 4));
    }

    @Test
    void meanOfValidArguments() {
        List<Row> r = SharedSpark.rows("SELECT NIAVG1(a), NIAVG2(a, b), NIAVG3(a, b, c), NIAVG4(a, b, c, d)" + T);
        assertEquals("[1.5, null, 2.0]", col(r, 0));
        assertEquals("[-0.25, null, 0.5]", col(r, 1));
        assertEquals("[0.8333333333333334, 2.0, -0.6666666666666666]", col(r, 2));
        // The mean divides by the count of valid arguments, so row 2 of NIAVG4 is (2 - 3) / 2 =
        // -0.5.
        assertEquals("[1.75, -0.5, -1.75]", col(r, 3));
    }

    @Test
    void absLog10AndQValue() {
        List<Row> r = SharedSpark.rows("SELECT NIABS(a), LOG10METHOD(l), QVALUE(q) FROM VALUES "
            + "(-2.5D, 2.4D, 1.0E-3D), (4D, 0.05D, 0D), (NULL, NULL, NULL), (0D, 0D, 0D) AS t(a, l, q)");
        assertEquals("[2.5, 4.0, null, 0.0]", col(r, 0));
        // Zero and null both give -12.0 from LOG10METHOD; QVALUE gives 18.0 at zero but null on
        // null.
        assertEquals("[0.301, -1.3, -12.0, -12.0]", col(r, 1));
        assertEquals("[9.799822564944746, 18.0, null, 18.0]", col(r, 2));
    }

    @Test
    void pickValidOrDefault() {
        List<Row> r = SharedSpark.rows("SELECT NIISNULL(x), NIISNULL2(x, y), NINORMALNULL(x), NIEFFECTIVE2(x, y), "
            + "NIEFFECTIVE3(x, y, z), NIIF(c, y, z), NINORMAL(y, 0D, 5D, -1D) FROM VALUES (-2.5D, 1D, 4D, true), "
            + "(NULL, -1.879048191E9D, 3D, false), (-1.879048191E9D, 7D, NULL, NULL) AS t(x, y, z, c)");
        assertEquals("[-2.5, 0.0, 0.0]", col(r, 0));
        // NIISNULL2 falls back to y whenever x is null or E, and returns y as it is, even when y
        // is E.
        assertEquals("[-2.5, -1.879048191E9, 7.0]", col(r, 1));
        assertEquals("[-2.5, null, null]", col(r, 2));
        assertEquals("[-2.5, null, 7.0]", col(r, 3));
        assertEquals("[-2.5, 3.0, 7.0]", col(r, 4));
        // A null condition in NIIF gives null rather than either branch.
        assertEquals("[1.0, 3.0, null]", col(r, 5));
        // NINORMAL keeps y inside 0 to 5 and gives -1 for E or for 7, which lies outside.
        assertEquals("[1.0, -1.0, -1.0]", col(r, 6));
    }

    @Test
    void randomInRangeAndUuid() {
        List<Row> r = SharedSpark.rows("SELECT NIRAND2(a, 5D), NIUUID(n), NIRAND2(5D, IF(n = 3, NULL, 6D)) FROM VALUES "
            + "(2D, 1L), (4.5D, 2L), (-1.879048191E9D, 3L) AS t(a, n)");
        assertTrue(r.get(0).getDouble(0) >= 2 && r.get(0).getDouble(0) < 5, r.toString());
        assertTrue(r.get(1).getDouble(0) >= 4.5 && r.get(1).getDouble(0) < 5, r.toString());
        // An E lower bound or a null upper bound makes NIRAND2 give null; valid draws lie in [a,
        // 5).
        assertNull(r.get(2).get(0));
        assertNull(r.get(2).get(2));
        String uuid = "[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}";
        assertTrue(r.get(0).getString(1).matches(uuid) && r.get(1).getString(1).matches(uuid), r.toString());
        // The pattern demands version 4 with a variant nibble of 8 to b, and two rows must not
        // share a value.
        assertNotEquals(r.get(0).getString(1), r.get(1).getString(1));
    }
}
