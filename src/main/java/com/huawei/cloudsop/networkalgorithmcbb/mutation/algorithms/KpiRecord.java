/*
 * Holds one KPI sample, a timestamp and its value, both 0 until the setters run; plain mutable
 * fields with no validation.
 */
package com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms;

/**
 * 单个KPI时序数据具体记录的结构
 *
 */
public class KpiRecord {
    /**
     * 采集点时间戳
     */
    private long timestamp;

    /**
     * KPI取值
     */
    private double kpiValue;

    public long getTimestamp() {
        return timestamp;
    }

    public double getKpiValue() {
        return kpiValue;
    }

    public void setTimestamp(long paramtimestamp) {
        this.timestamp = paramtimestamp;
    }

    public void setKpiValue(double kpiValue) {
        this.kpiValue = kpiValue;
    }

}
