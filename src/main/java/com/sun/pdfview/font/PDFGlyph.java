package com.sun.pdfview.font;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * The outline and advance of one character of a font, in text space per unit of font size.
 */
public class PDFGlyph {

    private final char src;
    private final String name;
    private final GeneralPath shape;
    private final Point2D.Float advance;

    /**
     * Stores the arguments as given; name may be null.
     */
    public PDFGlyph(char src, String name, GeneralPath shape, Point2D.Float advance) {
        this.src = src;
        this.name = name;
        this.shape = shape;
        this.advance = advance;
    }

    /** The character code this glyph was made for. */
    public char getChar() {
        return src;
    }

    public String getName() {
        return name;
    }

    /** The outline, or null when the glyph draws nothing. */
    public GeneralPath getShape() {
        return shape;
    }

    /**
     * Returns the stored point itself, so a caller that changes it also changes this glyph's
     * advance.
     */
    public Point2D getAdvance() {
        return advance;
    }
}
