package com.huawei.bsp.log;

/**
 * Stand-in for the platform's OSS log: a {@link Logger} under the name the code imports.
 */
public class OssLog extends Logger {
    OssLog(Class<?> clazz) {
        super(clazz);
    }
}
