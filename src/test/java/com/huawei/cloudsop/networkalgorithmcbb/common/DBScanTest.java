package com.huawei.cloudsop.networkalgorithmcbb.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class DBScanTest {
    @Test
    void aChainOfCorePointsIsOneCluster() {
        // 0, 1, ..., 5 one radius apart: every inner point is a core point, so all join cluster 1
        List<DataPoint> points = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            points.add(new DataPoint(Collections.singletonList((double) i)));
        }
        assertEquals("[1, 1, 1, 1, 1, 1]", new DBScan(1, 3).processDBScan(points).toString());
    }
}
