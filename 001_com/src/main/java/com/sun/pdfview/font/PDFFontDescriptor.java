package com.sun.pdfview.font;

import com.sun.pdfview.PDFObject;

import java.io.IOException;

/**
 * The font descriptor of a font: flags, metrics, names and embedded font programs.
 */
public class PDFFontDescriptor {

    /** Flag bit 1: all glyphs have the same width. */
    public static final int FIXED_PITCH = 1 << 0;
    /** Flag bit 2: glyphs have serifs. */
    public static final int SERIF = 1 << 1;
    /** Flag bit 7: glyphs slant. */
    public static final int ITALIC = 1 << 6;
    /** Flag bit 19: bold glyphs. */
    public static final int FORCEBOLD = 1 << 18;

    private String fontName;
    private String fontFamily;
    private int flags;
    private float ascent;
    private float descent;
    private int missingWidth;
    private int fontWeight;
    private PDFObject fontFile;
    private PDFObject fontFile2;
    private PDFObject fontFile3;

    /** A descriptor holding only a name, for a font without one. */
    public PDFFontDescriptor(String baseFont) {
        this.fontName = baseFont;
    }

    /** Reads a /FontDescriptor dictionary. */
    public PDFFontDescriptor(PDFObject obj) throws IOException {
        throw new UnsupportedOperationException("issue 5");
    }

    /** The AWT style the flags and weight give. */
    public int calculateStyle() {
        throw new UnsupportedOperationException("issue 5");
    }

    public int getFlags() {
        return flags;
    }

    public float getAscent() {
        return ascent;
    }

    public float getDescent() {
        return descent;
    }

    public int getMissingWidth() {
        return missingWidth;
    }

    public String getFontName() {
        return fontName;
    }

    public String getFontFamilyName() {
        return fontFamily;
    }

    public PDFObject getFontFile() {
        return fontFile;
    }

    public PDFObject getFontFile2() {
        return fontFile2;
    }

    public PDFObject getFontFile3() {
        return fontFile3;
    }
}
