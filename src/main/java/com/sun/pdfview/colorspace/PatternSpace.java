package com.sun.pdfview.colorspace;

import com.sun.pdfview.PDFPaint;

/**
 * The Pattern colour space. Its paints come from the patterns themselves; an uncoloured pattern
 * is painted with a colour of the underlying space.
 */
public class PatternSpace extends PDFColorSpace {

    private final PDFColorSpace base;

    PatternSpace(PDFColorSpace base) {
        super(null);
        this.base = base;
    }

    /** The space of the colour of uncoloured patterns, or null. */
    public PDFColorSpace getBase() {
        return base;
    }

    /** The components of the underlying space that go with a pattern name. */
    @Override
    public int getNumComponents() {
        // Coloured patterns have no underlying space, so the operator carries only the pattern
        // name.
        return base == null ? 0 : base.getNumComponents();
    }

    @Override
    public float[] toRGB(float[] components) {
        // Without an underlying space this is black.
        return base == null ? new float[3] : base.toRGB(components);
    }

    /** Without a pattern nothing is painted. */
    @Override
    public PDFPaint getPaint(float[] components) {
        // The paint must come from the pattern; this space itself never gives one.
        return null;
    }
}
