package com.sun.pdfview.font;

import com.sun.pdfview.PDFObject;

import inet.PDFFontToUnicodeMap;

import java.awt.Font;
import java.awt.geom.GeneralPath;
import java.io.IOException;

/**
 * A CID font with TrueType outlines, the descendant of a Type 0 font.
 */
public class CIDFontType2 extends OutlineFont {

    protected CIDFontType2(String baseFont, PDFObject fontObj, PDFFontDescriptor descriptor) throws IOException {
        super(baseFont, fontObj, descriptor);
    }

    /** The AWT font of the embedded TrueType program, null when none is embedded. */
    public Font getNativeFont() {
        throw new UnsupportedOperationException("issue 5");
    }

    /** The outline of a character taken from a Java font, for a font that is not embedded. */
    public GeneralPath getGlyphFromJavaFont(char ch, boolean vertical) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    protected GeneralPath getOutline(String glyphName, float width) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    protected GeneralPath getOutline(char ch, float width) {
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
}
