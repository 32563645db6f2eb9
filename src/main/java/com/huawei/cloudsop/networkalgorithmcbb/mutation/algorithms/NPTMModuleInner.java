/*
 * Extends NPTMModule with a mutable set of integer KPI ids that starts empty; the getter returns
 * the live set.
 */
package com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms;

import java.util.HashSet;
import java.util.Set;

/**
 * NPTM模块内部结构体
 *
 */
public class NPTMModuleInner extends NPTMModule {
    /**
     * 所有用于算法的id集合
     */
    private Set<Integer> kpiIdSet = new HashSet<>();

    public Set<Integer> getKpiIdSet() {
        return kpiIdSet;
    }

    public void setKpiIdSet(Set<Integer> paramKpiIdSet) {
        this.kpiIdSet = paramKpiIdSet;
    }
}
