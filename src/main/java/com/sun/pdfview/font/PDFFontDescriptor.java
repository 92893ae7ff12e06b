package com.sun.pdfview.font;

import com.sun.pdfview.PDFObject;

import java.awt.Font;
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
    private float missingWidth;
    private int fontWeight;
    private float italicAngle;
    private PDFObject fontFile;
    private PDFObject fontFile2;
    private PDFObject fontFile3;

    /** A descriptor holding only a name, for a font without one. */
    public PDFFontDescriptor(String baseFont) {
        // Every other field stays zero or null, so calculateStyle goes by the name alone.
        this.fontName = baseFont;
    }

    /** Reads a /FontDescriptor dictionary. */
    public PDFFontDescriptor(PDFObject obj) throws IOException {
        fontName = name(obj.getDictRef("FontName"));
        fontFamily = name(obj.getDictRef("FontFamily"));
        // Flags is read as a float and cast. A missing entry gives 0, as every absent number here
        // does.
        flags = (int) number(obj.getDictRef("Flags"));
        ascent = number(obj.getDictRef("Ascent"));
        descent = number(obj.getDictRef("Descent"));
        // /MissingWidth is in glyph space, 1000 units per text-space unit; for example, 500 is
        // stored as 0.5.
        missingWidth = number(obj.getDictRef("MissingWidth")) / 1000;
        fontWeight = (int) number(obj.getDictRef("FontWeight"));
        italicAngle = number(obj.getDictRef("ItalicAngle"));
        fontFile = obj.getDictRef("FontFile");
        fontFile2 = obj.getDictRef("FontFile2");
        fontFile3 = obj.getDictRef("FontFile3");
    }

    private static String name(PDFObject obj) throws IOException {
        return obj == null ? null : obj.getStringValue();
    }

    private static float number(PDFObject obj) throws IOException {
        return obj == null ? 0 : obj.getFloatValue();
    }

    /** The AWT style the flags, weight, italic angle and name give. */
    public int calculateStyle() {
        // A missing name becomes empty so the contains checks need no null test.
        String name = fontName == null ? "" : fontName.toLowerCase();
        int style = Font.PLAIN;
        // Any one sign is enough. For example, weight 600 with the name Foo-Bold is still bold.
        if ((flags & FORCEBOLD) != 0 || fontWeight >= 700 || name.contains("bold")) {
            style |= Font.BOLD;
        }
        // Any nonzero italic angle counts, whatever its sign.
        if ((flags & ITALIC) != 0 || italicAngle != 0 || name.contains("italic") || name.contains("oblique")) {
            style |= Font.ITALIC;
        }
        return style;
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

    /** /MissingWidth in text space (glyph space / 1000), the unit of the fonts' widths. */
    public float getMissingWidth() {
        return missingWidth;
    }

    public String getFontName() {
        return fontName;
    }

    /** The font family, or the font name when the descriptor names none. */
    public String getFontFamilyName() {
        return fontFamily != null ? fontFamily : fontName;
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
