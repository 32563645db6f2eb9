/*
 * Checks IP, JSON-path and time UDFs through Spark SQL, comparing each result column as text.
 */
package com.huawei.nce.analyzer.baseoperator.udf;

import static com.huawei.nce.analyzer.baseoperator.udf.ScalarMathOperatorsTest.col;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.cloudsop.odaehelper.SharedSpark;

import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;

import java.util.List;

class IpJsonTimeOperatorsTest {
    @Test
    void networkAndIpToLong() {
        List<Row> r = SharedSpark.rows("SELECT NIGetNetwork(ip, m), NIIPTOLONG(ip) FROM VALUES "
            + "('172.16.200.9', 20), ('192.168.10.77', 33), (NULL, 8) AS t(ip, m)");
        // A 20-bit mask keeps the top four bits of 200, giving 192 and a last octet of 0.
        assertEquals("[172.16.192.0, , 0.0.0.0]", col(r, 0));
        // 172 * 2^24 + 16 * 2^16 + 200 * 256 + 9 = 2886780937; a null address gives 0.
        assertEquals("[2886780937, 3232238157, 0]", col(r, 1));
    }

    @Test
    void jsonPath() {
        List<Row> r = SharedSpark.rows("SELECT NIJSONPATH('{\"a\":{\"b\":{\"c\":[1,2]},\"d\":\"x\"}}', p) "
            + "FROM VALUES ('a/b/c'), ('a/d'), ('a/b'), ('a/d/c') AS t(p)");
        // Strings keep their quotes, arrays and objects come back as JSON text, and a path past a
        // leaf gives null.
        assertEquals("[[1,2], \"x\", {\"c\":[1,2]}, null]", col(r, 0));
    }

    /** The JVM runs in UTC; 0 is Thursday 1970-01-01, 172800000 Saturday. */
    @Test
    void hourWeekendAndIsoDate() {
        // In hours, 39600000 is 11, 212400000 is 59 (Saturday 11:00), 255600000 is 71 and 82800000
        // is 23.
        List<Row> r = SharedSpark.rows("SELECT ISDATEHOUR(t1), NIDynamicThresholdTime(t1, t2, f), NITOISODate(t1) "
            + "FROM VALUES (39600000L, 212400000L, 'false'), (255600000L, 82800000L, 'false'), "
            + "(212400000L, 39600000L, 'true'), (0L, 86400000L, NULL) AS t(t1, t2, f)");
        assertEquals("[true, false, true, false]", col(r, 0));
        assertEquals("[true, false, true, true]", col(r, 1));
        assertEquals("[1970-01-01T11:00:00.000Z, 1970-01-03T23:00:00.000Z, 1970-01-03T11:00:00.000Z, "
            + "1970-01-01T00:00:00.000Z]", col(r, 2));
    }
}
