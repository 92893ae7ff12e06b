/*
 * Turns PDF colour-space operands into objects that map component arrays to sRGB values and
 * paints. getColorSpace resolves names first: device and calibrated names give three shared
 * instances, Pattern gives a new PatternSpace, and any other name is looked up in the resources'
 * /ColorSpace dictionary and resolved again. Arrays are dispatched on the family name in element
 * 0, and the result is stored in the array object's cache so later lookups reuse it. Subclasses
 * built with a null ColorSpace supply their own component counts and RGB conversion.
 */
package com.sun.pdfview.colorspace;

import com.sun.pdfview.PDFObject;
import com.sun.pdfview.PDFPaint;
import com.sun.pdfview.function.PDFFunction;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A colour space of a PDF file, turning its components into paints and RGB values. The device
 * spaces, CalGray, CalRGB and ICCBased are read here; Indexed and the other families in their
 * own classes.
 */
public class PDFColorSpace {

    /**
     * Gray converts to RGB without a profile: a gray value g becomes (g, g, g).
     */
    public static final PDFColorSpace GRAY = new PDFColorSpace(new DeviceColorSpace(ColorSpace.TYPE_GRAY, 1));
    public static final PDFColorSpace RGB = new PDFColorSpace(ColorSpace.getInstance(ColorSpace.CS_sRGB));
    public static final PDFColorSpace CMYK = new PDFColorSpace(new DeviceColorSpace(ColorSpace.TYPE_CMYK, 4));

    private final ColorSpace colorSpace;

    protected PDFColorSpace(ColorSpace colorSpace) {
        this.colorSpace = colorSpace;
    }

    /**
     * The colour space a name or array stands for, looking names up in the /ColorSpace entry of
     * the resources.
     */
    public static PDFColorSpace getColorSpace(PDFObject csobj, Map<String, PDFObject> resources) throws IOException {
        // Only a NAME object counts as a name; any other object is treated as an array below.
        String name = csobj.getType() == PDFObject.NAME ? csobj.getStringValue() : null;
        if (name != null) {
            // The calibrated families are mapped to the plain device spaces, so their calibration
            // parameters are not used.
            if ("DeviceGray".equals(name) || "G".equals(name) || "CalGray".equals(name)) {
                return GRAY;
            } else if ("DeviceRGB".equals(name) || "RGB".equals(name) || "CalRGB".equals(name)) {
                return RGB;
            } else if ("DeviceCMYK".equals(name) || "CMYK".equals(name)) {
                return CMYK;
            } else if ("Pattern".equals(name)) {
                return getPatternSpace(null);
            }
            // A name that is not built in must be defined in the resources; if the resources or
            // the entry are missing, an IOException is thrown. Otherwise the definition, which may
            // itself be a name or an array, is resolved recursively.
            PDFObject named = resources == null ? null : resources.get("ColorSpace");
            PDFObject definition = named == null ? null : named.getDictRef(name);
            if (definition == null) {
                throw new IOException("Unknown colour space: " + name);
            }
            return getColorSpace(definition, resources);
        }
        // Together with the setCache call below, this means each array object is parsed only once;
        // an Indexed table, for example, is built a single time.
        Object cached = csobj.getCache();
        if (cached instanceof PDFColorSpace) {
            return (PDFColorSpace) cached;
        }
        PDFObject[] array = csobj.getArray();
        String family = array[0].getStringValue();
        PDFColorSpace result;
        if ("CalGray".equals(family)) {
            result = GRAY;
        } else if ("CalRGB".equals(family)) {
            result = RGB;
        } else if ("ICCBased".equals(family)) {
            result = getICCSpace(array[1], resources);
        } else if ("Indexed".equals(family) || "I".equals(family)) {
            // The array holds the base space, hival and the lookup table; hival 255 gives a table
            // of 256 entries.
            result = new IndexedColorSpace(getColorSpace(array[1], resources), array[2].getIntValue(), array[3]);
        } else if ("Pattern".equals(family)) {
            // A second element names the space used to colour uncoloured patterns.
            result = getPatternSpace(array.length > 1 ? getColorSpace(array[1], resources) : null);
        } else {
            result = getOtherSpace(family, array, resources);
        }
        csobj.setCache(result);
        return result;
    }

    /**
     * If Java cannot build a colour space from the profile, the failure is logged and the code
     * falls back first to /Alternate and then to /N.
     */
    private static PDFColorSpace getICCSpace(PDFObject stream, Map<String, PDFObject> resources) throws IOException {
        try {
            return new PDFColorSpace(new ICC_ColorSpace(ICC_Profile.getInstance(stream.getStream())));
        } catch (RuntimeException e) {
            Logger.getLogger(PDFColorSpace.class).debug("ICC profile not usable: " + e.getMessage());
        }
        PDFObject alternate = stream.getDictRef("Alternate");
        if (alternate != null) {
            return getColorSpace(alternate, resources);
        }
        PDFObject n = stream.getDictRef("N");
        int count = n == null ? 3 : n.getIntValue();
        // An /N of 1 gives Gray and 4 gives CMYK; any other value, or a missing /N (taken as 3),
        // gives RGB.
        return count == 1 ? GRAY : count == 4 ? CMYK : RGB;
    }

    /** The Pattern colour space, with the space of uncoloured patterns or null. */
    static PDFColorSpace getPatternSpace(PDFColorSpace base) {
        return new PatternSpace(base);
    }

    /** Lab, Separation and DeviceN. */
    static PDFColorSpace getOtherSpace(String family, PDFObject[] array, Map<String, PDFObject> resources) throws IOException {
        if ("Lab".equals(family)) {
            return new LabColorSpace(array[1]);
        } else if ("Separation".equals(family)) {
            return new AlternateColorSpace(1, getColorSpace(array[2], resources), PDFFunction.getFunction(array[3]));
        } else if ("DeviceN".equals(family)) {
            return new AlternateColorSpace(array[1].getArray().length, getColorSpace(array[2], resources),
                    PDFFunction.getFunction(array[3]));
        }
        throw new IOException("Unknown colour space: " + family);
    }

    public int getNumComponents() {
        return colorSpace.getNumComponents();
    }

    /** The colour a cs or CS operator selects: black, or no ink for DeviceCMYK. */
    public float[] getInitialComponents() {
        float[] components = new float[getNumComponents()];
        // The identity test means only the shared CMYK instance starts with K set to 1; every
        // other space starts with all components at zero.
        if (this == CMYK) {
            components[3] = 1;
        }
        return components;
    }

    /** The sRGB values, 0 to 1, of the components. */
    public float[] toRGB(float[] components) {
        return colorSpace.toRGB(components);
    }

    /** The paint of a colour given by its components. */
    public PDFPaint getPaint(float[] components) {
        // Each channel is clamped because the float Color constructor rejects values outside 0 to
        // 1.
        float[] rgb = toRGB(components);
        return new PDFPaint(new Color(clamp(rgb[0]), clamp(rgb[1]), clamp(rgb[2])));
    }

    static float clamp(float value) {
        return value < 0 ? 0 : value > 1 ? 1 : value;
    }

    /**
     * The default /Decode range of an image sample with bpc bits: min and max per component.
     */
    public float[] getDefaultDecode(int bpc) {
        // Every component gets the range 0 to 1, whatever the bpc; three components give {0, 1, 0,
        // 1, 0, 1}.
        float[] decode = new float[getNumComponents() * 2];
        for (int i = 0; i < decode.length; i += 2) {
            decode[i + 1] = 1;
        }
        return decode;
    }

    /**
     * DeviceGray and DeviceCMYK, converted to RGB without a profile.
     */
    private static class DeviceColorSpace extends ColorSpace {

        private static final long serialVersionUID = 5387117338644522424L;
        private static final ColorSpace SRGB = ColorSpace.getInstance(ColorSpace.CS_sRGB);

        DeviceColorSpace(int type, int components) {
            super(type, components);
        }

        @Override
        public float[] toRGB(float[] c) {
            if (getNumComponents() == 1) {
                return new float[] { c[0], c[0], c[0] };
            }
            // Each channel is (1 - colorant) * (1 - K). For example, {0, 0, 0, 0.5} gives 0.5
            // gray, and {1, 0, 0, 0} gives (0, 1, 1), cyan.
            float k = c[3];
            return new float[] { (1 - c[0]) * (1 - k), (1 - c[1]) * (1 - k), (1 - c[2]) * (1 - k) };
        }

        @Override
        public float[] fromRGB(float[] rgb) {
            if (getNumComponents() == 1) {
                return new float[] { (rgb[0] + rgb[1] + rgb[2]) / 3 };
            }
            // K is 1 minus the largest channel. d is set to 1 when K is 1 to avoid dividing by
            // zero, so black {0, 0, 0} gives {0, 0, 0, 1}.
            float k = 1 - Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
            float d = k < 1 ? 1 - k : 1;
            return new float[] { (1 - rgb[0] - k) / d, (1 - rgb[1] - k) / d, (1 - rgb[2] - k) / d, k };
        }

        @Override
        public float[] toCIEXYZ(float[] c) {
            // The XYZ conversions go through sRGB using the profile-free formulas above.
            return SRGB.toCIEXYZ(toRGB(c));
        }

        @Override
        public float[] fromCIEXYZ(float[] xyz) {
            return fromRGB(SRGB.fromCIEXYZ(xyz));
        }
    }
}
