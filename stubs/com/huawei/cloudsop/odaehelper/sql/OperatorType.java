package com.huawei.cloudsop.odaehelper.sql;

/**
 * Stand-in for the operator host's engine kinds.
 */
public enum OperatorType {
    /** A Spark SQL UDF or UDAF. */
    SPARK
}
