/*
 * Principal component analysis that projects data rows onto the directions of largest variance.
 * transform centres each column, builds the sample covariance matrix, takes its SVD, squares the
 * singular values and keeps the vectors of the principalComponentNum largest. The centred data is
 * then multiplied by the transpose of those vectors. For n rows of d columns the result is n by k,
 * with k at most principalComponentNum. The helper methods are public and each can be called
 * alone, but transform runs them in this order.
 */
package com.huawei.cloudsop.networkalgorithmcbb.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.util.Pair;

import org.ejml.simple.SimpleBase;
import org.ejml.simple.SimpleMatrix;
import org.ejml.simple.SimpleSVD;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PCA
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PCA.class);
    
    // 主成分的个数
    private final int principalComponentNum;
    
    public SimpleMatrix transform(double[][] originalArray)
    {
        // Empty input yields a 0 by 0 matrix rather than an exception.
        if (null == originalArray || originalArray.length == 0 || originalArray[0].length == 0)
        {
            LOGGER.error("primaryArray is null");
            double[][] array = new double[0][0];
            return new SimpleMatrix(array);
        }
        double[][] averageArray = changeAverageToZero(originalArray);
        LOGGER.info("--------------------------------------------");
        if (LOGGER.isInfoEnabled())
        {
            LOGGER.info("PCA 均值0化后的数据:" + averageArray.length + "行，" + averageArray[0].length + "列");
        }
        // 求方差矩阵并奇异值分解
        SimpleMatrix varMatrix = getVarianceMatrix(averageArray);
        // W holds the singular values on its diagonal. V's columns are the principal directions.
        SimpleSVD varMatrixSVD = varMatrix.svd();
        // W is a diagonal matrix, so only its diagonal carries values for the steps below.
        SimpleBase s = varMatrixSVD.getW();
        SimpleMatrix eigenValueMatrix = getEigenValueMatrix(s);
        SimpleBase v = varMatrixSVD.getV();
        SimpleMatrix principalMatrix = getPrincipalComponent(eigenValueMatrix, v);
        SimpleMatrix primaryMatrix = new SimpleMatrix(averageArray);
        // (n by d) times (k by d)ᵀ gives n by k; each row holds one sample's coordinates on the
        // chosen components.
        return primaryMatrix.mult(principalMatrix.transpose());
    }
    
    /**
     * Subtracts its column's mean from every entry, keeping the input's shape: rows [1, 3] and
     * [5, 7] become [-2, -2] and [2, 2]. The width of row 0 is used for all rows, so a shorter row
     * throws.
     */
    public double[][] changeAverageToZero(double[][] originalArray)
    {
        int rowCount = originalArray.length; // 行数
        int columnCount = originalArray[0].length; // 列数
        double[] sum = new double[columnCount];
        List<Double> averageList = new ArrayList<Double>();
        double[][] averageArray = new double[rowCount][columnCount];
        for (int colNum = 0; colNum < columnCount; colNum++)
        {
            for (int rowNum = 0; rowNum < rowCount; rowNum++)
            {
                sum[colNum] += originalArray[rowNum][colNum];
            }
            averageList.add(sum[colNum] / rowCount);
        }
        for (int rowNum = 0; rowNum < rowCount; rowNum++)
        {
            for (int colNum = 0; colNum < columnCount; colNum++)
            {
                averageArray[rowNum][colNum] = originalArray[rowNum][colNum] - averageList.get(colNum);
            }
        }
        return averageArray;
    }
    
    /**
     * Computes AᵀA with every entry divided by A's row count, the number of samples, minus one.
     */
    public SimpleMatrix getVarianceMatrix(double[][] averageArray)
    {
        SimpleMatrix matrix = new SimpleMatrix(averageArray);
        SimpleMatrix transposeMatrix = matrix.transpose(); // 求转置矩阵
        SimpleMatrix multiMatrix = transposeMatrix.mult(matrix); // 矩阵相乘
        // 将矩阵点除 n - 1
        int rowCount = multiMatrix.getMatrix().getNumRows(); // 行数
        int columnCount = multiMatrix.getMatrix().getNumCols(); // 列数
        for (int rowNum = 0; rowNum < rowCount; rowNum++)
        {
            for (int colNum = 0; colNum < columnCount; colNum++)
            {
                multiMatrix.set(rowNum,
                    colNum,
                    multiMatrix.get(rowNum, colNum) / (averageArray.length - 1));
            }
        }
        return multiMatrix;
    }
    
    /**
     * Copies the entries into a new array, so later edits to the array leave the matrix unchanged.
     */
    public double[][] getArrayFromSimpleBase(SimpleBase simpleBase)
    {
        int rowCount = simpleBase.getMatrix().getNumRows(); // 行数
        int columnCount = simpleBase.getMatrix().getNumCols(); // 列数
        double[][] resultArray = new double[rowCount][columnCount];
        for (int rowNum = 0; rowNum < rowCount; rowNum++)
        {
            for (int colNum = 0; colNum < columnCount; colNum++)
            {
                resultArray[rowNum][colNum] = simpleBase.get(rowNum, colNum);
            }
        }
        return resultArray;
    }
    
    /**
     * Static twin of getArrayFromSimpleBase for SimpleMatrix, usable without an instance.
     */
    public static double[][] getArrayFromMatrix(SimpleMatrix simpleMatrix)
    {
        int rowCount = simpleMatrix.getMatrix().getNumRows(); // 行数
        int columnCount = simpleMatrix.getMatrix().getNumCols(); // 列数
        double[][] resultArray = new double[rowCount][columnCount];
        for (int rowNum = 0; rowNum < rowCount; rowNum++)
        {
            for (int colNum = 0; colNum < columnCount; colNum++)
            {
                resultArray[rowNum][colNum] = simpleMatrix.get(rowNum, colNum);
            }
        }
        return resultArray;
    }
    
    public SimpleMatrix getEigenValueMatrix(SimpleBase singularValuesMatrix)
    {
        // 求特征值
        double[][] eigenValueArray = getArrayFromSimpleBase(singularValuesMatrix);
        int rowCount = singularValuesMatrix.getMatrix().getNumRows(); // 行数
        int columnCount = singularValuesMatrix.getMatrix().getNumCols(); // 列数
        for (int rowNum = 0; rowNum < rowCount; rowNum++)
        {
            for (int colNum = 0; colNum < columnCount; colNum++)
            {
                // Squares every entry; the zeros off the diagonal stay zero, and squaring keeps
                // the order of the nonnegative diagonal, which is all getPrincipalComponent uses.
                eigenValueArray[rowNum][colNum] *= eigenValueArray[rowNum][colNum];
            }
        }
        return new SimpleMatrix(eigenValueArray);
    }
    
    public SimpleMatrix getPrincipalComponent(SimpleMatrix eigenvalues, SimpleBase eigenVectors)
    {
        double[][] eigenValuesArray = getArrayFromSimpleBase(eigenvalues);
        double[][] eigenVectorsArray = getArrayFromSimpleBase(eigenVectors.transpose());
        // Reverse order makes iteration start from the largest eigenvalue.
        TreeMap<Double, Integer> eigenValuesMap = new TreeMap<Double, Integer>(Collections.reverseOrder());
        TreeMap<Double, double[]> eigenVectorsMap = new TreeMap<Double, double[]>(Collections.reverseOrder());
        List<Pair<Integer, double[]>> principalList = new ArrayList<Pair<Integer, double[]>>();
        int rowCount = eigenvalues.getMatrix().getNumRows(); // 行数
        int columnCount = eigenvalues.getMatrix().getNumCols(); // 列数
        for (int rowNum = 0; rowNum < rowCount; rowNum++)
        {
            for (int colNum = 0; colNum < columnCount; colNum++)
            {
                if (rowNum == colNum)
                {
                    // Equal eigenvalues share one key, so the later index overwrites the earlier
                    // one and fewer components may result.
                    eigenValuesMap.put(eigenValuesArray[rowNum][colNum], rowNum);
                }
            }
        }
        Iterator<Map.Entry<Double, Integer>> iter = eigenValuesMap.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry<Double, Integer> entry = iter.next();
            Double key = entry.getKey();
            Integer value = entry.getValue();
            // Uses the column of V at the eigenvalue's index, a row of its transpose, as its vector.
            eigenVectorsMap.put(key, eigenVectorsArray[value]);
        }
        double eigenValueSum = 0.0;
        int count = 0;
        List<Double> plist = new ArrayList<Double>();
        for (double key : eigenVectorsMap.keySet())
        {
            eigenValueSum += key;
            plist.add(key);
            // Stops after principalComponentNum values; because count is incremented before the
            // test, a value of 0 or less still takes the first one.
            if (++count >= principalComponentNum)
            {
                if (LOGGER.isInfoEnabled())
                {
                    LOGGER.info("PCA 取得的主成分数: " + principalComponentNum + "\n");
                }
                break;
            }
        }
        // 取前 k 个作为主成分
        for (int i = 0; i < plist.size(); i++)
        {
            if (eigenVectorsMap.containsKey(plist.get(i)))
            {
                // Index i is the position in descending order, so row 0 holds the vector of the
                // largest eigenvalue. Example: diagonal [0.5, 4, 1] with k = 2 takes rows 1 and 2
                // of Vᵀ, in that order.
                Pair<Integer, double[]> pair = new Pair<>(i, eigenVectorsMap.get(plist.get(i)));
                principalList.add(pair);
            }
        }
        double[][] principalArray = new double[principalList.size()][];
        for (Pair<Integer, double[]> pair : principalList)
        {
            Integer rowNum = pair.getKey();
            double[] rowValue = pair.getValue();
            principalArray[rowNum] = rowValue;
        }
        // k by d, one principal direction per row, where d is the number of input columns.
        return new SimpleMatrix(principalArray);
    }
    
    public PCA(int principalComponentNum)
    {
        this.principalComponentNum = principalComponentNum;
    }
    
}
