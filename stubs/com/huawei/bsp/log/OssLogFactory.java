package com.huawei.bsp.log;

/**
 * Stand-in for the platform's log factory.
 */
public final class OssLogFactory {
    private OssLogFactory() {
    }

    public static OssLog getLog(Class<?> clazz) {
        return new OssLog(clazz);
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz);
    }
}
