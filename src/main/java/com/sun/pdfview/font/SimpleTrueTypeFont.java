package com.sun.pdfview.font;

import com.sun.pdfview.PDFObject;

import inet.PDFFontToUnicodeMap;

import java.awt.geom.GeneralPath;
import java.io.IOException;

/**
 * A simple font with TrueType outlines (/Subtype /TrueType). Glyphs of an embedded program are
 * found through its cmap subtables: by glyph name and Unicode in (3,1), else by code in (3,0),
 * (1,0) and (3,1). Without a program they come from a logical Java font.
 */
public class SimpleTrueTypeFont extends OutlineFont {

    /** The embedded program, or null. */
    private final TrueTypeProgram program;
    /** The outlines used without a program. */
    private final JavaFontOutlines javaOutlines;
    private final PDFFontToUnicodeMap toUnicode;

    /**
     * @param program the embedded program, or null to draw with a logical Java font
     * @param toUnicode the font's /ToUnicode map, or null
     */
    SimpleTrueTypeFont(String baseFont, PDFObject fontObj, PDFFontDescriptor descriptor, TrueTypeProgram program,
            PDFFontToUnicodeMap toUnicode) throws IOException {
        super(baseFont, fontObj, descriptor);
        this.program = program;
        this.toUnicode = toUnicode;
        // javaOutlines is set exactly when program is null, and every method tests program before
        // using either.
        javaOutlines = program != null ? null : new JavaFontOutlines(JavaFontOutlines.logicalFont(descriptor, baseFont));
        // With builtIn null, the base encoding of this font is never TYPE_BUILT_IN.
        setEncoding(new PDFFontEncoding(baseFont, fontObj.getDictRef("Encoding"), null));
    }

    /** The glyph id of a code, 0 when the program maps it nowhere. */
    private int glyphId(char code) {
        // Symbolic (3,0) subtables may place codes in the 0xF000 range, so code 0x41 is tried as
        // 0x41, 0xF041, 0xF141 and 0xF241 in turn.
        if (program.hasCmap(3, 0)) {
            for (int base : new int[] { 0, 0xf000, 0xf100, 0xf200 }) {
                int gid = program.getGlyphId(3, 0, base + code);
                if (gid != 0) {
                    return gid;
                }
            }
        }
        // Then the code is looked up in (1,0) and (3,1); 0 from all of them gives glyph 0.
        int gid = program.getGlyphId(1, 0, code);
        return gid != 0 ? gid : program.getGlyphId(3, 1, code);
    }

    /**
     * The width from /Widths; without /Widths the width of the glyph; else /MissingWidth.
     */
    @Override
    public float getWidth(char code, String glyphName) {
        if (getFirstChar() >= 0 && code >= getFirstChar() && code <= getLastChar()) {
            return super.getWidth(code, glyphName);
        }
        // A negative first char stands for no /Widths. Codes outside a given /Widths range get
        // /MissingWidth.
        if (getFirstChar() < 0) {
            return program != null ? program.getWidth(glyphId(code)) : javaOutlines.getWidth(code, glyphName);
        }
        return getDescriptor().getMissingWidth();
    }

    /** Codes of a simple font are one byte long. */
    @Override
    public int getLastCharForFontExportToTrueType() {
        // For example, a last char of 300 exports as 255.
        return Math.min(super.getLastCharForFontExportToTrueType(), 0xff);
    }

    @Override
    protected GeneralPath getOutline(String glyphName, float width) {
        if (program == null) {
            return javaOutlines.getOutline((char) 0, glyphName);
        }
        Character unicode = AdobeCharNames.getCharBasedOnAdobeName(glyphName);
        // Names resolve only through (3,1). An unknown name or a missing (3,1) subtable gives a
        // null outline.
        int gid = unicode == null ? 0 : program.getGlyphId(3, 1, unicode.charValue());
        return gid == 0 ? null : program.getOutline(gid);
    }

    @Override
    protected GeneralPath getOutline(char ch, float width) {
        if (program == null) {
            return javaOutlines.getOutline(ch, null);
        }
        int gid = glyphId(ch);
        return gid == 0 ? null : program.getOutline(gid);
    }

    @Override
    public int getStyle() {
        return getDescriptor().calculateStyle();
    }

    @Override
    public PDFFontToUnicodeMap getUnicodeMapping() {
        return toUnicode;
    }
}
