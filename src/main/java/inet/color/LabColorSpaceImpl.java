package inet.color;

import com.sun.pdfview.PDFObject;

import inet.BaseUtils;

import java.awt.color.ColorSpace;
import java.io.IOException;

/** 
 * LabColorSpaceImpl implements the LAB colorspace defined in PDF. This is a Colorspace
 * which uses three channels (L, a and b) in order to define CIELab colors.
 * It uses the java.awt.color.ColorSpace implementations in order to convert colors to sRGB.
 *
 *  For the definitions of illuminant and CIE XYZ/xyY/Lab values, see publicly available CIE publications.
 */
public class LabColorSpaceImpl extends ColorSpace {
	
	/**
	 * This is about 6/29. Its cube, about 0.008856, is where the Lab cube-root curve meets its
	 * linear segment.
	 */
	private static final double GAMMA_THRESHOLD = 0.206893;
	/**
	 * The forward test uses the cubed threshold because it compares XYZ ratios, while the inverse
	 * test compares f values.
	 */
	private static final double GAMMA_INVERSE_THRESHOLD = Math.pow(GAMMA_THRESHOLD, 3.0);
	
	/** Chromatic transform from illuminant D65 to D50. */
	private static final BaseChromaticAdaptationTransform CHROMATIC_TRANSFORM_D65_TO_D50 = 
			new BradfordChromaticAdaptationTransform(StandardIlluminant.ILLUMINANT_D65, StandardIlluminant.ILLUMINANT_D50);
	
	/** Chromatic transform from illuminant D50 to D65. */
	private static final BaseChromaticAdaptationTransform CHROMATIC_TRANSFORM_D50_TO_D65 =
			new BradfordChromaticAdaptationTransform(StandardIlluminant.ILLUMINANT_D50, StandardIlluminant.ILLUMINANT_D65);
	
	/** Primaries of the illuminant */
	private static final double REF_X = StandardIlluminant.ILLUMINANT_D65.getX();
	private static final double REF_Y = StandardIlluminant.ILLUMINANT_D65.getY();
	private static final double REF_Z = StandardIlluminant.ILLUMINANT_D65.getZ();
	 
	/** The sRGB ColorSpace. */
	private static final ColorSpace sRGBcs = 
				ColorSpace.getInstance(ColorSpace.CS_sRGB);
	
	/** 
	 * The white point, read from the color space dictionary if present.
	 **/
	private float[] whitePointArr = { 1.0f, 1.0f, 1.0f };
	
	/**
	 * The black point, read from the color space dictionary if present.
	 **/
	private float[] blackPointArr =  { 0.0f, 0.0f, 0.0f };
	
	/**
	 * The range of the a and b components, read from the color space dictionary if present.
	 **/
	private float[] rangeArr = {-100.0f, 100.0f, -100.0f, 100.0f};

	/**
	 * Creates LabColorSpaceImpl.
	 * @param labRefDict the Lab color space dictionary
	 */
	public LabColorSpaceImpl(PDFObject labRefDict) {
		super(TYPE_Lab, 3);

		
		PDFObject colorObject = null;
		
		// Initialize white point
		try {
			colorObject = labRefDict.getDictRef("WhitePoint");
			if (colorObject != null) {
				for (int i=0; i<3; i++) {
					whitePointArr[i] = colorObject.getAt(i).getFloatValue();
				}
			}
		} catch (IOException e) {
			BaseUtils.error("Calculating White Point: " + e.getMessage());
		}
		
		// Initialize black point
		try {
			colorObject = labRefDict.getDictRef("BlackPoint");
			if (colorObject != null) {
				for (int i=0; i<3; i++) {
					blackPointArr[i] = colorObject.getAt(i).getFloatValue();
				}
			}
		} catch (IOException e) {
			BaseUtils.error("Calculating Black Point: " + e.getMessage());
		}

		// Initialize range
		try {
			colorObject = labRefDict.getDictRef("Range");
			if (colorObject != null) {
				for (int i=0; i<4; i++)
					rangeArr[i] = colorObject.getAt(i).getFloatValue();
			}
		} catch (IOException e) {
			BaseUtils.error("Calculating range: " + e.getMessage());
		}
	}

	@Override
	public float[] fromCIEXYZ(float[] in) {
		// The input is D50 XYZ from the Java connection space. It is adapted to D65 before being
		// normalised by the D65 reference white.
		float[] tmp = CHROMATIC_TRANSFORM_D50_TO_D65.transform(in);
		
		double fy = gammaCorrection(tmp[1] / REF_Y);
		double fx = gammaCorrection(tmp[0] / REF_X);
		double fz = gammaCorrection(tmp[2] / REF_Z);
		
		return new float[]
				{
						(float) (116 * fy - 16),
						(float) (500 * (fx - fy)),
						(float) (200 * (fy - fz))
				};
	}
	
	@Override
	public float[] toCIEXYZ(float[] in) {
		// For the definitions of illuminant and CIE XYZ values, see publicly available CIE publications.
		double fy = (in[0] + 16) / 116.0f;
		
		float x = (float) (REF_X * inverseGammaCorrection(fy + in[1] / 500.0f));
		float y = (float) (REF_Y * inverseGammaCorrection(fy));
		float z = (float) (REF_Z * inverseGammaCorrection(fy - in[2] / 200.0f));
		
		// The result is adapted back to D50 to match what ColorSpace expects from toCIEXYZ.
		return CHROMATIC_TRANSFORM_D65_TO_D50.transform(new float[] { x, y, z });
	}

    private static double gammaCorrection(double r) {
        if (r > GAMMA_INVERSE_THRESHOLD) {
            return Math.pow(r, 1.0/3.0);
        }
        else {
            // This linear branch keeps the curve continuous near black and avoids steep cube roots
            // of tiny ratios.
            return 7.787 * r + 4.0/29.0;
        }
    }

    private static double inverseGammaCorrection(double r) {
        if (r > GAMMA_THRESHOLD) {
            return r * r * r;
        }
        else {
            return (r - 4.0/29.0) / 7.787;
        }
    }

    
	@Override
	public float[] fromRGB(float[] rgb) {
		return fromCIEXYZ(sRGBcs.toCIEXYZ(rgb));
	}
	
	@Override
	public float[] toRGB(float[] in) {
		float[] tmp = toCIEXYZ(in);
		for (int i=0; i<tmp.length; i++) {
			// Negative XYZ from out-of-gamut Lab values is clamped to 0 before the sRGB
			// conversion.
			if (tmp[i] < 0) {
				tmp[i]=0;
			}
		}
		return sRGBcs.fromCIEXYZ(tmp);
	}
}
