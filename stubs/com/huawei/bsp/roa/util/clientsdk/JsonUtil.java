package com.huawei.bsp.roa.util.clientsdk;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

/**
 * Stand-in for the platform's JSON utility: hands on to fastjson.
 */
public final class JsonUtil {
    private JsonUtil() {
    }

    /**
     * The object as JSON text.
     *
     * @param object the object
     * @return its JSON text
     * @throws IOException when it can't be written
     */
    public static String marshal(Object object) throws IOException {
        try {
            return JSON.toJSONString(object);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }
}
