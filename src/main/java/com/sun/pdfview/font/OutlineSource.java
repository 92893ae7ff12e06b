package com.sun.pdfview.font;

import java.awt.geom.GeneralPath;

/**
 * Where a font takes its glyph outlines from: an embedded font program, or a Java font for a font
 * without one. Outlines are in glyph space per unit of font size, y up.
 */
public interface OutlineSource {

    /**
     * The outline of a glyph.
     *
     * @param code the character code, a CID for CID fonts
     * @param glyphName the glyph name of a simple font, or null; it takes precedence over the code
     * @return the outline, or null when the source has no such glyph
     */
    GeneralPath getOutline(char code, String glyphName);

    /**
     * The advance width of a glyph per unit of font size, used when the font dictionary gives
     * none; negative when the source does not know it.
     */
    float getWidth(char code, String glyphName);

    /** The built-in encoding of the program as glyph names by code, or null when it has none. */
    String[] getEncoding();
}
