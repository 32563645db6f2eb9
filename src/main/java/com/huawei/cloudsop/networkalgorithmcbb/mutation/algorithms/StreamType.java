/*
 * Enumerates the supported KPI series types. Each type holds a numeric id (0, 1 or 2) and a name
 * equal to its constant's name, both fixed at construction and exposed through two getters.
 */
package com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms;

/**
 * 功能描述 KPI序列类型
 *
 */
public enum StreamType {
    /**
     * 不支持的KPI序列类型
     */
    UNKNOW(0, "UNKNOW"),
    /**
     * 适用于周期平滑信号的处理
     */
    CYCLE_SMOOTH(1, "CYCLE_SMOOTH"),
    /**
     * 适用于周期毛刺信号的处理
     */
    CYCLE_LESS_SMOOTH(2, "CYCLE_LESS_SMOOTH");

    private long streamTypeId;
    private String streamTypeName;

    StreamType(long streamTypeId, String streamTypeName) {
        this.streamTypeId = streamTypeId;
        this.streamTypeName = streamTypeName;
    }

    public long getStreamTypeId() {
        return streamTypeId;
    }

    public String getStreamTypeName() {
        return streamTypeName;
    }
}
