package com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms;

/**
 * Point用于初始化聚类均值
 *
 */
public class Point {
    /**
     * value
     */
    private Double value;
    /**
     * clusterId
     */
    private int clusterId;

    /**
     * init centric
     *
     * @param value value
     */
    public Point(Double value) {
        // -1 means not yet assigned to any cluster.
        this.value = value;
        this.clusterId = -1;

    }

    /**
     * get distance of two points
     *
     * @param other other
     * @return double
     */
    public double getDistance(Point other) {
        // A null value on either side gives Double.MAX_VALUE, so such a point is never the
        // nearest.
        if (this.value == null || other.getValue() == null) {
            return Double.MAX_VALUE;
        }
        return Math.abs(other.getValue() - this.value);
    }

    /**
     * get value of this centric
     *
     * @return Double
     */
    public Double getValue() {
        return value;
    }

    /**
     * obtain cluster id
     *
     * @return int
     */
    public int getClusterId() {
        return clusterId;
    }

    /**
     * set centrics value
     *
     * @param value newvalue
     */
    public void setValue(Double value) {
        this.value = value;
    }

    /**
     * set this point belongs to which cluster
     *
     * @param clusterId clusterId
     */
    public void setClusterId(int clusterId) {
        this.clusterId = clusterId;
    }

}
