package com.huawei.cloudsop.odaehelper;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

import java.util.List;
import java.util.Map;

/**
 * The one local SparkSession of the test run, with every operator registered by the stubs' loader.
 */
public final class SharedSpark {
    private static SparkSession spark;

    private SharedSpark() {
    }

    /**
     * The shared session, created and loaded on first use.
     *
     * @return the session
     */
    public static synchronized SparkSession spark() {
        if (spark == null) {
            spark = SparkSession.builder().master("local[2]").appName("tests")
                .config("spark.ui.enabled", "false").config("spark.sql.shuffle.partitions", "3").getOrCreate();
            register(Map.of());
        }
        return spark;
    }

    /**
     * Registers every operator again with the given host properties.
     *
     * @param properties the properties
     * @return the registered names
     */
    public static List<String> register(Map<String, String> properties) {
        try {
            return OperatorLoader.register(spark(), properties);
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs SQL and collects its rows.
     *
     * @param sql the statement
     * @return its rows
     */
    public static List<Row> rows(String sql) {
        return spark().sql(sql).collectAsList();
    }

    /**
     * Runs SQL that gives one row.
     *
     * @param sql the statement
     * @return its only row
     */
    public static Row row(String sql) {
        List<Row> rows = rows(sql);
        if (rows.size() != 1) {
            throw new IllegalStateException(rows.size() + " rows from " + sql);
        }
        return rows.get(0);
    }
}
