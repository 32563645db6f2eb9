package com.huawei.bsp.log;

/**
 * Stand-in for the platform logger: hands each call on to slf4j.
 */
public class Logger {
    private final org.slf4j.Logger delegate;

    Logger(Class<?> clazz) {
        this.delegate = org.slf4j.LoggerFactory.getLogger(clazz);
    }

    public void error(String format, Object... args) {
        delegate.error(format, args);
    }

    public void warn(String format, Object... args) {
        delegate.warn(format, args);
    }

    public void info(String format, Object... args) {
        delegate.info(format, args);
    }
}
