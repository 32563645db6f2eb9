package com.huawei.cloudsop.odaehelper.sql;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the operator host's annotation: marks an operator class and gives its SQL function name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TQLOperator {
    /** The SQL function name. */
    String name();

    /** The engine the operator runs on. */
    OperatorType type();
}
