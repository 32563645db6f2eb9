package com.huawei.cloudsop.odaehelper;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the operator host's start: a local SparkSession with every operator registered, CSV files as
 * tables, then each SQL statement given, printing its rows.
 * Arguments: [--table name=file.csv]... [--property key=value]... SQL...
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> tables = new HashMap<>();
        Map<String, String> properties = new HashMap<>();
        List<String> statements = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--table".equals(args[i]) || "--property".equals(args[i])) {
                String[] pair = args[++i].split("=", 2);
                ("--table".equals(args[i - 1]) ? tables : properties).put(pair[0], pair[1]);
            } else {
                statements.add(args[i]);
            }
        }
        SparkSession spark = SparkSession.builder().master("local[*]").appName("operators").getOrCreate();
        spark.sparkContext().setLogLevel("ERROR");
        int status = 0;
        try {
            OperatorLoader.register(spark, properties);
            for (Map.Entry<String, String> table : tables.entrySet()) {
                spark.read().option("header", "true").option("inferSchema", "true").csv(table.getValue())
                    .createOrReplaceTempView(table.getKey());
            }
            for (String sql : statements) {
                try {
                    System.out.println(sql);
                    for (Row row : spark.sql(sql).collectAsList()) {
                        System.out.println(row.mkString("\t"));
                    }
                } catch (Exception e) {
                    System.out.println("ERROR: " + e);
                    status = 1;
                }
            }
        } finally {
            spark.stop();
        }
        System.exit(status);
    }
}
