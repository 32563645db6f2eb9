package com.huawei.cloudsop.networkalgorithmcbb.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class PCATest {
    @Test
    void changeAverageToZeroCentresEachRow() {
        double[][] centred = new PCA(2).changeAverageToZero(new double[][] {{1, 3}, {5, 7}});
        assertArrayEquals(new double[][] {{-1, 1}, {-1, 1}}, centred);
    }
}
