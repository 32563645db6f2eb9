/*
 * Describes one KPI's time series: the network element, chassis, slot, module and object it
 * belongs to, its KPI id, type, base type and interval, plus its list of KpiRecord samples. All
 * fields are plain mutable properties; string fields default to empty except neId, which starts
 * null, and numbers start at 0.
 */
package com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms;

import java.util.ArrayList;
import java.util.List;

/**
 * 单个KPI的时序数据结构
 *
 */
public class KpiTimeSeq {
    /**
     * 网元ID
     */
    private String neId;

    /**
     * 框号-机箱号
     */
    private int chassisId;

    /**
     * 槽号
     */
    private int slotId;

    /**
     * 模块ID
     */
    private int moduleId;

    /**
     * 模块名称
     */
    private String moduleName = "";

    /**
     * 挂接对象
     */
    private String kpiObject = "";

    /**
     * 采集点ID
     */
    private int kpiId;

    /**
     * 采集类型
     */
    private String kpiType = "";

    /**
     * 采集基类型
     */
    private String kpiBaseType = "";

    /**
     * 采集间隔
     */
    private int interval;

    /**
     * KPI时序数据
     */
    private List<KpiRecord> kpiRecordList = new ArrayList<>();

    public String getNeId() {
        return neId;
    }

    public int getChassisId() {
        return chassisId;
    }

    public int getSlotId() {
        return slotId;
    }

    public int getModuleId() {
        return moduleId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getKpiObject() {
        return kpiObject;
    }

    public int getKpiId() {
        return kpiId;
    }

    public String getKpiType() {
        return kpiType;
    }

    public String getKpiBaseType() {
        return kpiBaseType;
    }

    public int getInterval() {
        return interval;
    }

    /**
     * Returns the held list itself, so callers adding records change this series.
     */
    public List<KpiRecord> getKpiRecordList() {
        return kpiRecordList;
    }

    public void setNeId(String paramNeId) {
        this.neId = paramNeId;
    }

    public void setChassisId(int paramChassisId) {
        this.chassisId = paramChassisId;
    }

    public void setSlotId(int paramSlotId) {
        this.slotId = paramSlotId;
    }

    public void setModuleId(int paramModuleId) {
        this.moduleId = paramModuleId;
    }

    public void setModuleName(String paramModuleName) {
        this.moduleName = paramModuleName;
    }

    public void setKpiObject(String paramKpiObject) {
        this.kpiObject = paramKpiObject;
    }

    public void setKpiId(int paramKpiId) {
        this.kpiId = paramKpiId;
    }

    public void setKpiType(String paramKpiType) {
        this.kpiType = paramKpiType;
    }

    public void setKpiBaseType(String paramKpiBaseType) {
        this.kpiBaseType = paramKpiBaseType;
    }

    public void setInterval(int paramInterval) {
        this.interval = paramInterval;
    }

    /**
     * Stores the given list reference, so later changes by the caller show up here; passing null
     * replaces the default empty list with null.
     */
    public void setKpiRecordList(List<KpiRecord> paramKpiRecordList) {
        this.kpiRecordList = paramKpiRecordList;
    }
}
