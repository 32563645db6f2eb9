/*
 * A mutable holder for bucketed values: the count in each bucket, the first bucket's start and the
 * bucket width, the sum and total count of the values, and an N-sigma factor. Setters store their
 * argument without checks, and getters hand back the fields as stored.
 */
package com.huawei.cloudsop.networkalgorithmcbb.skewnessthreshold.udafs;

import java.util.List;

/**
 * 分块数据信息，N-sigma阈值计算的输入
 */
public class DataBlockInfo {
    /**
     * 各分块的数据个数
     */
    private List<Integer> values;

    /**
     * 总值
     */
    private double sum;

    /**
     * 分块宽度
     */
    private double step;

    /**
     * 分块的起始数据
     */
    private double start;

    /**
     * N-sigma的系数
     */
    private double nSig;

    /**
     * 总数
     */
    private long totalNumber;

    /**
     * Returns the stored list, not a copy, so changes made through it show up here.
     */
    public List<Integer> getValues() {
        return values;
    }

    public void setValues(List<Integer> values) {
        this.values = values;
    }

    public double getSum() {
        return sum;
    }

    public void setSum(double sum) {
        this.sum = sum;
    }

    public double getStep() {
        return step;
    }

    public void setStep(double step) {
        this.step = step;
    }

    public double getStart() {
        return start;
    }

    public void setStart(double start) {
        this.start = start;
    }

    public double getnSig() {
        return nSig;
    }

    public void setnSig(double nSig) {
        this.nSig = nSig;
    }

    public long getTotalNumber() {
        return totalNumber;
    }

    public void setTotalNumber(long totalNumber) {
        this.totalNumber = totalNumber;
    }
}
