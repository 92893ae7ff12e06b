package com.sun.pdfview.font;

import inet.PDFFontToUnicodeMap;

import java.awt.Font;

/**
 * This class implements a "null" font that is used when a font is missing
 * or invalid
 */
public class NullFont extends PDFFont {

    /** Creates a new instance of NullFont */
    public NullFont(final String baseFont) {
        // The descriptor is built from the base font name alone, since the real font data is
        // unavailable.
        super(baseFont, new PDFFontDescriptor(baseFont));
        setSubtype(Subtype.None);
    }

    /**
     * This always returns null, so callers must handle a missing glyph.
     */
    @Override
    public PDFGlyph getGlyph(final char c, final String name, final boolean vertical) {
        // does nothing
        return null;
    }

    @Override
    public int getStyle() {
        return 0;
    }

    /**
     * There is no Unicode mapping and no AWT font for this font; both methods return null.
     */
    @Override
    public PDFFontToUnicodeMap getUnicodeMapping() {
        return null;
    }

    @Override
    public Font getAWTFont() {
        return null;
    }
}
