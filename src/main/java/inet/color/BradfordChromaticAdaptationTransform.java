package inet.color;

import inet.Matrix;

/**
 * BradfordChromaticAdaptationTransform is a chromatic adaptation transform algorithm valid
 * for the CIEXYZ colorspace.
 *
 */
public class BradfordChromaticAdaptationTransform extends BaseChromaticAdaptationTransform{

    /** Bradford transform matrix. */
    private static final double[][] BRADFORD_TRANSFORM_MATRIX = {
        {0.8951, 0.2664, -0.1614}, 
        {-0.7502, 1.7135, 0.0367},
        {0.0389, -0.0685, 1.0296}
    };

    /** 
     * Inverse Bradford transform matrix.
     */
    private static final double[][] INVERSE_BRADFORD_TRANSFORM_MATRIX = {
        {0.9870, -0.1471, 0.16},
        {0.4323, 0.5184, 0.0493},
        {-0.0085, 0.0400, 0.9685} 
    };

    /** The chromatic adaptation transform matrix */
    private double[][] catMatrix = null;

    
    /** 
     * Creates a BradfordChromaticAdaptationTransform using the source and target white points.
     * The white points must be valid for CIEXYZ color space.
     * @param initialWhitePoint the source illuminant
     * @param targetWhitePoint the target illuminant
     */
    BradfordChromaticAdaptationTransform(StandardIlluminant initialWhitePoint, StandardIlluminant targetWhitePoint) {
        super(initialWhitePoint.getXYZAsArray(), targetWhitePoint.getXYZAsArray());
        calculateCatMatrix();
    }
    
    /**
     *  Generates all the required transform matrixes.
     */
    void calculateCatMatrix() {
    	// Cone-space scaling: white points are taken into Bradford space, and their ratio forms a
    	// diagonal matrix applied after the forward matrix. Matrix multiplication order matters.
    	double[][] catMatrixRegion = Matrix.multiplyMatrix(
    			Matrix.getScaleMatrix(
    					Matrix.multiplyVector(BRADFORD_TRANSFORM_MATRIX, this.getSourceWhitePointDouble()), 
    					Matrix.multiplyVector(BRADFORD_TRANSFORM_MATRIX, this.getTargetWhitePointDouble())),
    				BRADFORD_TRANSFORM_MATRIX);
    	// The final matrix is inverse times scale times forward, so XYZ goes in and XYZ comes out.
    	catMatrix = Matrix.multiplyMatrix(INVERSE_BRADFORD_TRANSFORM_MATRIX, catMatrixRegion);
    }

    /**
     * This replaces the parent's per-component scaling with the full 3x3 matrix. Only the first
     * three input values are read, and the result is always 3 long.
     */
    @Override
	public float[] transform(float[] sourceCoords) {
        float[] result = new float[3];
        for (int i=0; i<3; i++) {
        	result[i] = (float)(
        			catMatrix[i][0] * sourceCoords[0] +
    				catMatrix[i][1] * sourceCoords[1] +
    				catMatrix[i][2] * sourceCoords[2]);
        }	    
        return result;
    }
}
