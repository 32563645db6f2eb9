/*
 * Density-based clustering that labels each DataPoint with a cluster number from 1 upward, leaving
 * 0 on points no cluster reaches. Progress is kept on the points themselves (visited, noise and
 * cluster fields), so a list can be clustered only once unless those fields are reset.
 * processDBScan scans points in order and starts a cluster at each unvisited core point;
 * searchClusterDataPoint grows it through neighbouring core points; getAdjDPs finds neighbours by
 * a linear scan.
 */
package com.huawei.cloudsop.networkalgorithmcbb.common;

import java.util.ArrayList;
import java.util.List;

public class DBScan
{
    /**
     * Inclusive Euclidean distance limit for two points to be neighbours.
     */
    private final double radius;
    /**
     * The neighbour count includes the point itself, since its distance to itself is 0.
     */
    private final int minPts;

    //获取进行DBSCAN后每个对象的聚类
    public List<Integer> processDBScan(List<DataPoint> dataPoints)
    {
        int numOfDataPoints = dataPoints.size();
        int indexOfDataPoint = 0;
        int cluster = 1;
        while (indexOfDataPoint < numOfDataPoints)
        {
            DataPoint p = dataPoints.get(indexOfDataPoint++);
            if (p.isVisitOrNot())
            {
                continue;
            }
            p.setVisit(true);
            List<DataPoint> adjDataPoints = getAdjDPs(p, dataPoints);
            // A noise point can still join a later cluster, which then clears this flag.
            if (adjDataPoints.size() < minPts || adjDataPoints.isEmpty())
            {
                p.setNoised(true);

            }
            else
            {
                //需要建一个新的类，所以使 cluster+1
                p.setCluster(cluster);
                for (int i = 0; i < adjDataPoints.size(); i++)
                {
                    // Points that searchClusterDataPoint appends to adjDataPoints extend this
                    // loop, so the cluster grows through every core point it reaches.
                    searchClusterDataPoint(adjDataPoints.get(i), dataPoints, adjDataPoints, cluster);
                }
                cluster++;
            }
        }

        List<Integer> clusterList = new ArrayList<>(numOfDataPoints);
        for (DataPoint point : dataPoints)
        {
            // Points left as noise keep cluster 0 in the result, which follows the input order.
            clusterList.add(point.getCluster());

        }
        return clusterList;
    }

    private void searchClusterDataPoint(DataPoint adjDataPoint, List<DataPoint> dataPoints,
        List<DataPoint> adjDataPoints, int cluster)
    {
        if (!adjDataPoint.isVisitOrNot())
        {
            adjDataPoint.setVisit(true);
            List<DataPoint> adjAdjacentDataPoints = getAdjDPs(adjDataPoint, dataPoints);
            if (adjAdjacentDataPoints.size() >= minPts)
            {
                // May append points already in the list; the loop still ends because each point is
                // expanded only once, when first visited.
                adjDataPoints.addAll(adjAdjacentDataPoints);
            }
        }
        // Only unassigned points are claimed, so a border point already in an earlier cluster
        // keeps it.
        if (adjDataPoint.getCluster() == 0)
        {
            adjDataPoint.setCluster(cluster);
            if (adjDataPoint.isNoised())
            {
                adjDataPoint.setNoised(false);
            }
        }
    }

    /**
     * Scans every point, including the center, so each call is O(n) and a full run O(n²).
     */
    private List<DataPoint> getAdjDPs(DataPoint centerDataPoint, List<DataPoint> dataPoints)
    {
        ArrayList<DataPoint> adjDataPoints = new ArrayList<DataPoint>();
        for (DataPoint p : dataPoints)
        {
            double distance = centerDataPoint.getDistance(p);
            if (distance <= radius)
            {
                adjDataPoints.add(p);
            }
        }
        return adjDataPoints;
    }

    public DBScan(double radius, int minPts)
    {
        this.radius = radius;
        this.minPts = minPts;
    }

}
