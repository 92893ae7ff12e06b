package com.sun.pdfview.font;

import inet.PDFFontToUnicodeMap;

import java.awt.Font;

/**
 * A font whose glyphs are content streams of the document.
 */
public class Type3Font extends PDFFont {

    protected Type3Font(String baseFont, PDFFontDescriptor descriptor) {
        super(baseFont, descriptor);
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
