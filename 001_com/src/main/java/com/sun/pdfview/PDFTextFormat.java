package com.sun.pdfview;

import com.sun.pdfview.font.PDFFont;

import java.awt.geom.AffineTransform;

/**
 * The text state of a content stream: font, size, spacings, scaling, leading, rise, render mode
 * and the text and line matrices.
 */
public class PDFTextFormat implements Cloneable {

    /** Whether the char draws nothing: Unicode white space and space chars. */
    public static boolean isWhiteSpaceChar(char c) {
        throw new UnsupportedOperationException("issue 4");
    }

    public PDFFont getFont() {
        throw new UnsupportedOperationException("issue 4");
    }

    public float getFontSize() {
        throw new UnsupportedOperationException("issue 4");
    }

    public float getCharSpacing() {
        throw new UnsupportedOperationException("issue 4");
    }

    public float getWordSpacing() {
        throw new UnsupportedOperationException("issue 4");
    }

    /** The paint bits of the render mode: 2 fill, 1 stroke, 4 clip. */
    public int getMode() {
        throw new UnsupportedOperationException("issue 4");
    }

    /** The text matrix at the start of the string. */
    public AffineTransform getTransform() {
        throw new UnsupportedOperationException("issue 4");
    }

    /** [size*Th 0 0 size 0 rise] times the text matrix. */
    public AffineTransform getExtendedMatrix() {
        throw new UnsupportedOperationException("issue 4");
    }
}
