package inet.color;

/**
 * BaseChromaticAdaptationTransform holds the
 * source and target white points for concrete chromatic adaptation transform
 * implementations.
 *
 */
public class BaseChromaticAdaptationTransform {
    
	/** Initial white point */
	private float initialWhitePoint[] = null; 
	/** Target white point */
	private float targetWhitePoint[] = null; 
	
	/** 
	 * Creates a BaseChromaticAdaptationTransform using the source and target white points.
	 * @param sourceXYZ the source white point as an array of float values in CIEXYZ.
	 * @param targetXYZ the target white point as an array of float values in CIEXYZ.
	 */
	protected BaseChromaticAdaptationTransform(float[] sourceXYZ, float[] targetXYZ){
		// The arrays are cloned, so later changes to the caller's arrays do not affect this
		// transform.
		initialWhitePoint = sourceXYZ.clone();
		targetWhitePoint = targetXYZ.clone();
	}

	/**
	 * Transforms CIEXYZ coordinates from the source white point to the target white point
	 * by scaling each component.
	 * @param sourceXYZ coordinates as an array of float values in CIEXYZ.
	 * @return The resulting CIEXYZ coordinates as a float array.
	 */
	public float[] transform(float[] sourceXYZ) {
		// Scales each component by target/source white. For example, a source white point maps
		// exactly onto the target white point. The input length sets the loop count, so it must
		// not exceed the white point length.
		float[] result = new float[sourceXYZ.length];
		for (int i=0; i<sourceXYZ.length; i++) {
			result[i] = sourceXYZ[i] * targetWhitePoint[i] / initialWhitePoint[i];
		}
		return result;
	}
	
	/** 
	 * Returns the source white point in CIEXYZ.
	 *  
	 * @return The source white point in CIEXYZ.
	 */
	float[] getSourceWhitePoint() {
		// This returns the internal array, so callers must not modify it.
		return initialWhitePoint;
	}
	
	/**
	 * Returns the target white point in CIEXYZ.
	 * 
	 * @return The target white point in CIEXYZ.
	 */
	float[] getTargetWhitePoint() {
		return targetWhitePoint;
	}
	
	/** 
	 * Returns the source white point in CIEXYZ as doubles.
	 *  
	 * @return The source white point in CIEXYZ.
	 */
	double[] getSourceWhitePointDouble() {
		// Only the first three components are used. This gives the vector form that the matrix
		// code expects.
		return new double[] {initialWhitePoint[0], initialWhitePoint[1], initialWhitePoint[2]};
	}
	
	/**
	 * Returns the target white point in CIEXYZ as doubles.
	 * 
	 * @return The target white point in CIEXYZ.
	 */
	double[] getTargetWhitePointDouble() {
		return new double[] {targetWhitePoint[0], targetWhitePoint[1], targetWhitePoint[2]};
	}
	
}
