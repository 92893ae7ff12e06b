package com.sun.pdfview.font;

import inet.PDFFontToUnicodeMap;

import java.awt.Font;

/**
 * A composite font: two-byte codes mapped through a CMap to the CIDs of its descendant font.
 */
public class Type0Font extends PDFFont {

    protected Type0Font(String baseFont, PDFFontDescriptor descriptor) {
        super(baseFont, descriptor);
    }

    public int getDescendantCount() {
        throw new UnsupportedOperationException("issue 5");
    }

    public PDFFont getDescendantFont(int index) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public PDFGlyph getGlyph(char src, String name, boolean flag) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public int getStyle() {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public PDFFontToUnicodeMap getUnicodeMapping() {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public Font getAWTFont() {
        throw new UnsupportedOperationException("issue 5");
    }
}
