/*
 * A feature vector carrying the mutable state DBScan keeps per point: a visited flag, a cluster
 * number where 0 means unassigned, and a noise flag, plus a template id. Distances between points
 * are Euclidean.
 */
package com.huawei.cloudsop.networkalgorithmcbb.common;

import java.util.List;

public class DataPoint
{
    private List<Double> data;
    private boolean isVisit;
    private int cluster;
    private boolean isNoisedOrNot;
    private Long templateID;

    public DataPoint(List<Double> data)
    {
        this.data = data;
        isVisit = false;
        cluster = 0;
        isNoisedOrNot = false;
    }

    public double getDistance(DataPoint point)
    {
        if (data.size() != point.getData().size())
        {
            // Vectors of different length are treated as infinitely far apart, so with any finite
            // radius they are never neighbours.
            return Double.MAX_VALUE;
        }

        double distance = 0f;
        for (int i = 0; i < data.size(); i++)
        {
            distance += (data.get(i) - point.getData().get(i)) * (data.get(i) - point.getData().get(i));
        }
        // Example: [0, 0] and [3, 4] give 9 + 16 = 25, sqrt 5.
        return Math.sqrt(distance);
    }

    public void setVisit(boolean isVisit)
    {
        this.isVisit = isVisit;
    }

    public boolean isVisitOrNot()
    {
        return isVisit;
    }

    public void setNoised(boolean isNoised)
    {
        this.isNoisedOrNot = isNoised;
    }

    public boolean isNoised()
    {
        return isNoisedOrNot;
    }

    @Override
    public String toString()
    {
        // Prints the vector, the cluster and 1 or 0 for noise, e.g. "[1.0, 2.0] 3 0".
        return "" + data + " "
            + cluster + " " + (isNoisedOrNot ? 1 : 0);
    }

    public List<Double> getData()
    {
        return data;
    }

    public void setData(List<Double> data)
    {
        this.data = data;
    }

    public int getCluster()
    {
        return cluster;
    }

    public void setCluster(int cluster)
    {
        this.cluster = cluster;
    }

    public Long getTemplateID()
    {
        return templateID;
    }

    public void setTemplateID(Long templateID)
    {
        this.templateID = templateID;
    }
}
