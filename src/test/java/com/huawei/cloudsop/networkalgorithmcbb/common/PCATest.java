package com.huawei.cloudsop.networkalgorithmcbb.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class PCATest {
    @Test
    void transformProjectsCentredRowsOntoTheLargestVarianceDirection() {
        // The rows lie on y = 2x around their mean (2, 4): projections -sqrt(5), 0, sqrt(5), up to sign
        double[][] projected = PCA.getArrayFromMatrix(new PCA(1).transform(new double[][] {{1, 2}, {2, 4}, {3, 6}}));
        double[] size = new double[projected.length];
        for (int i = 0; i < size.length; i++) {
            size[i] = Math.abs(projected[i][0]);
        }
        assertArrayEquals(new double[] {Math.sqrt(5), 0, Math.sqrt(5)}, size, 1e-9);
    }
}
