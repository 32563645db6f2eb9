/*
 * Describes one module to analyse: a time id, network element, chassis, slot, module id, attached
 * object and a string of KPI ids, plus an analysis time that is 30 unless set. It is a plain
 * mutable bean; NPTMModuleInner extends it with an integer id set.
 */
package com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms;

/**
 * NPTM模块结构体
 *
 */
public class NPTMModule {
    /**
     * 时间id
     */
    private long timeId;
    /**
     * 网元id
     */
    private String neId;
    /**
     * 机箱id
     */
    private int chassisId;
    /**
     * 槽位id
     */
    private int slotId;
    /**
     * 模块id
     */
    private int moduleId;
    /**
     * 挂接对象
     */
    private String kpiObject = "";
    /**
     * 指标id集合
     */
    private String kpiIds;
    /**
     * 进行算法的时间
     */
    private int analyseTime = 30;

    public long getTimeId() {
        return timeId;
    }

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

    public String getKpiObject() {
        return kpiObject;
    }

    public String getKpiIds() {
        return kpiIds;
    }

    public int getAnalyseTime() {
        return analyseTime;
    }

    public void setTimeId(long paramTimeId) {
        this.timeId = paramTimeId;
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

    public void setKpiObject(String paramKpiObject) {
        this.kpiObject = paramKpiObject;
    }

    public void setKpiIds(String paramKpiIds) {
        this.kpiIds = paramKpiIds;
    }

    /**
     * Only the default of 30 is set here; the setter accepts any int, including zero or negatives.
     */
    public void setAnalyseTime(int paramAnalyseTime) {
        this.analyseTime = paramAnalyseTime;
    }
}
