package inet.color;

/**
 * StandardIlluminant contains some constant values of standard illuminants,
 * held as CIEXYZ coordinates. <p>
 * Actually has illuminants D50, D55, D65 and D75.
 *
 */
public enum StandardIlluminant {
	
    ILLUMINANT_D50(0.964296, 1.000000, 0.8251),

    /**
     * With xy chromaticity, the values are turned into XYZ with Y=1 by the two-argument
     * constructor.
     */
    ILLUMINANT_D55(0.33411, 0.34877), 

    /**
     * For example, this gives X = 0.31382/0.331 ≈ 0.9481 and Z = (1-0.31382-0.331)/0.331 ≈ 1.0731.
     */
    ILLUMINANT_D65(0.31382, 0.33100), 

    ILLUMINANT_D75(0.29968, 0.31740);
    
    /** Stored value of X */
    private final double valueOfX;

    /** Stored value of Y */
    private final double valueOfY;

    /** Stored value of Z */
    private final double valueOfZ;
    
    
    /** 
     * Constructor for Standard Illuminant with CIEXYZ coordinates.
     * 
     * @param x The CIEXYZ x coordinate value.
     * @param y The CIEXYZ y coordinate value.
     * @param z The CIEXYZ z coordinate value.
     */
    StandardIlluminant(double x, double y, double z) {
        this.valueOfX = x;
        this.valueOfY = y;
        this.valueOfZ = z;
    }
    
    /**
     * Constructor for Standard Illuminant with xy chromaticity coordinates and Y = 1.
     * 
     * @param x The xyY x coordinate value.
     * @param y The xyY y coordinate value.
     */
    StandardIlluminant(double x, double y) {
    	// Y is assigned first because both X and Z are derived from it.
    	this.valueOfY = 1;
    	this.valueOfX = (x*valueOfY)/y;
    	this.valueOfZ = ((1-x-y)*valueOfY)/y; 
    }
    
    /** 
     * @return float[0] = X, float[1] = Y, float[2] = Z as a float array
     */
    float[] getXYZAsArray() {
    	// Each call returns a new float array, so callers may modify it.
    	return new float[]{(float)this.valueOfX, (float)this.valueOfY, (float)this.valueOfZ};
    }

    /**
     * @return The X component of CIEXYZ for this illuminant.
     */
    double getX() {
    	return this.valueOfX;
    }
    
    /**
     * @return The Y component of CIEXYZ for this illuminant.
     */
    double getY() {
    	return this.valueOfY;
    }
    
    /**
     * @return The Z component of CIEXYZ for this illuminant.
     */
    double getZ() {
    	return this.valueOfZ;
    }
}
