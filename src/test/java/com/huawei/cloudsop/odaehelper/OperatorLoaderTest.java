package com.huawei.cloudsop.odaehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

class OperatorLoaderTest {
    @Test
    void registersEveryOperatorAndRunsOneThroughSql() {
        SharedSpark.spark();
        assertEquals(102, SharedSpark.register(Map.of()).size());
        List<Row> rows = SharedSpark.rows("SELECT g, NIAVG(a, b) FROM VALUES ('x', 1D, 3D), ('x', 2D, NULL), "
            + "('y', 5D, -1.879048191E9D) AS t(g, a, b) GROUP BY g ORDER BY g");
        assertEquals("[[x,2.0], [y,5.0]]", rows.toString());
    }
}
