/*
 * Runs the NIcalcThreshold and NIcalcMutation aggregates through Spark SQL over rows split into
 * three partitions, so partial buffers get merged, and checks the single value each group yields.
 */
package com.huawei.cloudsop.networkalgorithmcbb.mutation.udafs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.cloudsop.odaehelper.SharedSpark;

import org.junit.jupiter.api.Test;

class MutationOperatorsTest {
    @Test
    void calcThresholdNeedsEffectiveLength() {
        // a: max(box plot 6, N-sigma 2.5 + 2 * sqrt(1.25)); b has 4 effective values, fewer than 5
        assertEquals("[[a,6.0], [b,-1.0]]", SharedSpark.rows("SELECT g, NIcalcThreshold(v, 1.5D, 1D, 1D, 2D, 5D) "
            + "FROM (SELECT /*+ REPARTITION(3) */ * FROM VALUES ('a', 1D), ('a', 2D), ('a', 3D), ('a', 4D), "
            + "('a', 100D), ('b', 2D), ('b', 4D), ('b', 6D), ('b', 8D), ('b', -1.879048191E9D) AS t(g, v)) "
            + "GROUP BY g ORDER BY g").toString());
    }

    /**
     * explode(sequence(0, 23)) gives each group 24 rows, with i from 0 to 23 and t from 0 to
     * 6900000 ms. bad differs from rise only in its three-value parameter string, and it gets -1.
     */
    @Test
    void calcMutationFindsSuddenRise() {
        // 24 five-minute points of 100; the last is 1000 in rise and bad, above mean + 3 sigma (137.5 + 3 * 179.8)
        assertEquals("[[bad,-1.0], [flat,0.0], [rise,1.0]]", SharedSpark.rows("SELECT g, NIcalcMutation(v, t, p, ',', 0) "
            + "FROM (SELECT /*+ REPARTITION(3) */ g, p, IF(i = 23 AND g != 'flat', 1000D, 100D) AS v, "
            + "i * 300000L AS t FROM VALUES ('rise', '1,1,1,1,3,50,1,1,1,1'), ('flat', '1,1,1,1,3,50,1,1,1,1'), "
            + "('bad', '1,1,1') AS s(g, p) LATERAL VIEW explode(sequence(0, 23)) AS i) GROUP BY g ORDER BY g")
            .toString());
    }
}
