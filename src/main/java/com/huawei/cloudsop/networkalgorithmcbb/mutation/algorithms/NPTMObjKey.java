/*
 * Carries one KPI sample with its location and can act as a hash key: equals and hashCode use only
 * neId, chassisId, slotId, moduleName and kpiObject. The timestamp, kpiId, kpiValue and attached
 * NPTMObj ride along without affecting identity, so samples differing only in those match the same
 * key.
 */
package com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms;

/**
 * NPTM 时序对象，包含kpi时序数据的所有数据
 *
 */
public class NPTMObjKey {
    /**
     * 网元ID
     */
    private String neId = "";

    /**
     * 基于此终端采集点计算上报的时间戳
     */
    private long timestamp;

    /**
     * 框号-机箱号
     */
    private int chassisId;

    /**
     * 槽号
     */
    private int slotId;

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
     * KPI取值
     */
    private double kpiValue;

    /**
     * nptm时序数据结构
     */
    NPTMObj nptmObj;

    /**
     * Sums chassis, slot and the three string hashes, with int overflow wrapping; null strings add
     * nothing. It reads the same fields as equals, so equal keys hash alike.
     */
    @Override
    public int hashCode() {
        int rs = getChassisId() + getSlotId();
        if (getNeId() != null) {
            rs += getNeId().hashCode();
        }
        if (getModuleName() != null) {
            rs += getModuleName().hashCode();
        }
        if (getKpiObject() != null) {
            rs += getKpiObject().hashCode();
        }
        return rs;
    }

    /**
     * Other types and null give false. The receiver's neId, moduleName and kpiObject are
     * dereferenced directly, so they must be non-null; the empty-string defaults hold that until a
     * setter stores null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NPTMObjKey) {
            NPTMObjKey other = (NPTMObjKey) obj;
            if (!getNeId().equals(other.getNeId())) {
                return false;
            }
            if (getChassisId() != other.getChassisId()) {
                return false;
            }
            if (getSlotId() != other.getSlotId()) {
                return false;
            }
            if (!getModuleName().equals(other.getModuleName())) {
                return false;
            }
            return getKpiObject().equals(other.getKpiObject());
        }
        return false;
    }

    public String getNeId() {
        return neId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getChassisId() {
        return chassisId;
    }

    public int getSlotId() {
        return slotId;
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

    public double getKpiValue() {
        return kpiValue;
    }

    public NPTMObj getNptmObj() {
        return nptmObj;
    }

    public void setNeId(String paramNeId) {
        this.neId = paramNeId;
    }

    public void setTimestamp(long paramTimestamp) {
        this.timestamp = paramTimestamp;
    }

    public void setChassisId(int paramChassisId) {
        this.chassisId = paramChassisId;
    }

    public void setSlotId(int paramSlotId) {
        this.slotId = paramSlotId;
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

    public void setKpiValue(double paramKpiValue) {
        this.kpiValue = paramKpiValue;
    }

    public void setNptmObj(NPTMObj paramNptmObj) {
        this.nptmObj = paramNptmObj;
    }
}
