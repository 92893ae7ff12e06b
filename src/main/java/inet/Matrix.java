/*
 * Dense matrix helpers on plain double[][] arrays: the product of two matrices, a matrix times a
 * vector, and a diagonal scale matrix. Shapes come from the outer array length and the first row's
 * length, and null counts as an empty 0×0 matrix or a zero-length vector.
 */
package inet;

public class Matrix {

	private final double [][] matrixData;

	private int rowCount;

	private int columnCount;

	public Matrix(double [][] matrixData) {

		// Keeps the given array itself, so later changes to it show through.
		this.matrixData = matrixData;

		this.rowCount = getRowCount(matrixData);

		this.columnCount = getColumnCount(matrixData);
	}

	private static int getRowCount(double [][] matrix)
	{

		return (matrix==null) ? 0 : matrix.length;

	}

	private static int getColumnCount(double [][] matrix)
	{

			// Lengths of rows after the first are not checked.
			return (getRowCount(matrix)==0) ? 0: matrix [0].length;

	}


	public static double [][] multiplyMatrix(double [][] smallMatrix , double [][] bigMatrix) {

		int smallMatrixRows = getRowCount(smallMatrix);

		int smallMatrixCols = getColumnCount(smallMatrix);

		int bigMatrixRows = getRowCount(bigMatrix);

		int bigMatrixCols= getColumnCount(bigMatrix);

		// e.g. a 2×3 times a 3×4 passes and gives a 2×4; two nulls pass as 0×0 and give an empty
		// array.
		if (smallMatrixCols != bigMatrixRows) {

			throw new IllegalArgumentException("Matrix sizes are not compatible: number of columns=" +
					 smallMatrixCols  + " != row number=" + bigMatrixRows);
		}

		double [][] result = new double [smallMatrixRows][bigMatrixCols];

		for (int i=0; i<smallMatrixRows; i++) {

			for (int j=0; j<bigMatrixCols; j++) {

				for (int k=0; k< smallMatrixCols; k++) {

					// Result cells start at 0.0, so each dot product accumulates in place.
					result[i][j] += (smallMatrix[i][k] * bigMatrix[k][j]);

				}
			}
		}

		return result;
	}

	public static double [] multiplyVector(double [][] matrix , double [] vector)
	{
		int columnNumber = getColumnCount(matrix);

		int vectorLength = (vector == null) ? 0 : vector.length;

		// A null vector counts as length 0, which only a null or empty matrix accepts.
		if (columnNumber != vectorLength)
			throw new IllegalArgumentException("Column number of matrix=" + columnNumber + " but the length of the vector=" + vectorLength);

		int rowNumber = getRowCount(matrix);

		double [] result = new double [rowNumber];

		for(int i=0; i<rowNumber;i++) {

			for(int j=0;j<columnNumber; j++) {

				result [i] += (matrix[i][j] * vector[j]);

			}
		}

		return result;

	}

	/**
	 * Creates a diagonal scale matrix mapping each component of lowerLeft to the
	 * corresponding component of upperRight.
	 */
	public static double [][] getScaleMatrix(	double [] lowerLeft	, double [] upperRight	) {

		int lengthLowerLeft = (lowerLeft == null) ? 0 : lowerLeft.length ;

		int lengthUpperRight = (upperRight == null) ? 0 : upperRight.length;

		if (lengthLowerLeft != lengthUpperRight) {
			throw new IllegalArgumentException("Scaling impossible because vectors have a different size");
		}

		double [][] scaleMatrix = new double [lengthLowerLeft][lengthUpperRight] ;

		for (int i=0; i< lengthLowerLeft;i++) {

			// Off-diagonal entries stay 0.0; e.g. lowerLeft {2, 4} and upperRight {6, 2} give the
			// diagonal 3 and 0.5. A zero in lowerLeft yields an infinite or NaN entry through
			// double division.
			scaleMatrix[i][i] =  (upperRight[i] / lowerLeft[i]);

		}

		return scaleMatrix;

	}
}
