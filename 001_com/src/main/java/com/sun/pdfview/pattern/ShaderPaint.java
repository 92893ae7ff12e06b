package com.sun.pdfview.pattern;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * The paint of a shading, for the sh operator and shading patterns.
 */
public class ShaderPaint implements Paint {

    @Override
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
            AffineTransform xform, RenderingHints hints) {
        throw new UnsupportedOperationException("issue 8");
    }

    @Override
    public int getTransparency() {
        throw new UnsupportedOperationException("issue 8");
    }
}
