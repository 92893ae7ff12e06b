package com.sun.pdfview.font;

import inet.PDFFontToUnicodeMap;

import java.awt.Font;

/**
 * A Type 1 font, embedded or one of the standard fonts.
 */
public class Type1Font extends PDFFont {

    protected Type1Font(String baseFont, PDFFontDescriptor descriptor) {
        super(baseFont, descriptor);
    }

    /** The name of the base encoding, such as "WinAnsiEncoding". */
    public String getEncodingType() {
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
