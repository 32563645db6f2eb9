/*
 * Wraps a list of KpiTimeSeq series that starts empty; the getter returns the live list and the
 * setter stores the caller's reference.
 */
package com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms;

import java.util.ArrayList;
import java.util.List;

/**
 * NPTM时序对象
 *
 */
public class NPTMObj {
    /**
     * 时序数据集合
     */
    private List<KpiTimeSeq> kpiTimeSeq = new ArrayList<>();

    public List<KpiTimeSeq> getKpiTimeSeq() {
        return kpiTimeSeq;
    }

    public void setKpiTimeSeq(List<KpiTimeSeq> paramKpiTimeSeq) {
        this.kpiTimeSeq = paramKpiTimeSeq;
    }
}
