package com.sun.pdfview.font;

import com.sun.pdfview.PDFObject;

import inet.PDFFontToUnicodeMap;

import java.awt.geom.GeneralPath;
import java.io.IOException;

/**
 * A Type 1 font, embedded or one of the standard fonts. Its glyphs come from an outline source:
 * the embedded program, or a logical Java font for a font without one.
 */
public class Type1Font extends OutlineFont {

    private final OutlineSource outlines;
    private final PDFFontToUnicodeMap toUnicode;
    /** Whether the /Encoding entry has /Differences. */
    private final boolean differences;
    private PDFFontToUnicodeMap derivedMap;

    /**
     * @param outlines the outlines of the embedded program, or null to draw with a logical Java
     *        font
     * @param toUnicode the font's /ToUnicode map, or null
     */
    Type1Font(String baseFont, PDFObject fontObj, PDFFontDescriptor descriptor, OutlineSource outlines,
            PDFFontToUnicodeMap toUnicode) throws IOException {
        super(baseFont, fontObj, descriptor);
        // Without an embedded program the outlines come from a logical Java font, so later code
        // never sees a null outline source.
        this.outlines = outlines != null ? outlines
                : new JavaFontOutlines(JavaFontOutlines.logicalFont(descriptor, baseFont));
        this.toUnicode = toUnicode;
        PDFObject encoding = fontObj.getDictRef("Encoding");
        // Kept so that a WinAnsi or MacRoman base encoding changed by /Differences still gets a
        // map built from its encoding.
        differences = encoding != null && encoding.getDictRef("Differences") != null;
        setEncoding(new PDFFontEncoding(baseFont, encoding, this.outlines.getEncoding()));
    }

    /** The name of the base encoding, such as "WinAnsiEncoding". */
    public String getEncodingType() {
        return getEncoding().getBaseEncodingName();
    }

    /**
     * The width from /Widths; without /Widths (a standard font) the width the outline source
     * gives; else /MissingWidth.
     */
    @Override
    public float getWidth(char code, String glyphName) {
        // A negative first char means the font has no /Widths; only codes inside
        // /FirstChar../LastChar use them.
        if (getFirstChar() >= 0 && code >= getFirstChar() && code <= getLastChar()) {
            return super.getWidth(code, glyphName);
        }
        // A code outside the /Widths range gets -1 here and so goes straight to /MissingWidth; a
        // negative width from the outline source does the same.
        float width = getFirstChar() < 0 ? outlines.getWidth(code, glyphName) : -1;
        return width >= 0 ? width : getDescriptor().getMissingWidth();
    }

    /** Codes of a simple font are one byte long. */
    @Override
    public int getLastCharForFontExportToTrueType() {
        // A larger value from the superclass is capped: 0x1ff becomes 0xff.
        return Math.min(super.getLastCharForFontExportToTrueType(), 0xff);
    }

    @Override
    protected GeneralPath getOutline(String glyphName, float width) {
        // Lookup by name alone, so the code passed is a dummy 0.
        return outlines.getOutline((char) 0, glyphName);
    }

    @Override
    protected GeneralPath getOutline(char ch, float width) {
        return outlines.getOutline(ch, null);
    }

    @Override
    public int getStyle() {
        return getDescriptor().calculateStyle();
    }

    /**
     * /ToUnicode; without it, for an encoding that is not plain WinAnsiEncoding or
     * MacRomanEncoding, a map from the encoding (codes it leaves map to themselves); else null.
     */
    @Override
    public PDFFontToUnicodeMap getUnicodeMapping() {
        if (toUnicode != null) {
            return toUnicode;
        }
        PDFFontEncoding encoding = getEncoding();
        if (!differences && (encoding.getType() == PDFFontEncoding.TYPE_WIN_ANSI
                || encoding.getType() == PDFFontEncoding.TYPE_MAC_ROMAN)) {
            return null;
        }
        // The lock makes concurrent callers build the derived map once and all return the same
        // instance.
        synchronized (this) {
            if (derivedMap == null) {
                int[] map = new int[256];
                for (char code = 0; code < 256; code++) {
                    Character c = encoding.getCharFromEncoding(code);
                    // A code the encoding leaves unmapped maps to itself: code 0x41 without an
                    // entry gives U+0041.
                    map[code] = c == null ? code : c.charValue();
                }
                derivedMap = new PDFFontToUnicodeMap(map);
            }
        }
        return derivedMap;
    }
}
