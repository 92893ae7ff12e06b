package com.sun.pdfview.colorspace;

import com.sun.pdfview.function.PDFFunction;

import java.util.Arrays;

/**
 * A Separation or DeviceN colour space: its tints are turned into colours of the alternate space
 * by the tint transform function.
 */
public class AlternateColorSpace extends PDFColorSpace {

    private final int count;
    private final PDFColorSpace alternate;
    private final PDFFunction tintTransform;

    AlternateColorSpace(int count, PDFColorSpace alternate, PDFFunction tintTransform) {
        // There is no AWT colour space; the component count and RGB conversion are overridden and
        // use the alternate space.
        super(null);
        this.count = count;
        this.alternate = alternate;
        this.tintTransform = tintTransform;
    }

    @Override
    public int getNumComponents() {
        return count;
    }

    /** Full tint of every colorant. */
    @Override
    public float[] getInitialComponents() {
        float[] components = new float[count];
        Arrays.fill(components, 1);
        return components;
    }

    @Override
    public float[] toRGB(float[] components) {
        // The tint transform maps the tints to components of the alternate space; a Separation
        // into DeviceCMYK maps one tint to four values.
        return alternate.toRGB(tintTransform.calculate(components));
    }
}
