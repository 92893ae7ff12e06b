package com.sun.pdfview.font;

import com.sun.pdfview.PDFObject;

import inet.PDFFontToUnicodeMap;

import java.awt.Font;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A CID font, the descendant of a Type 0 font: glyphs by CID, widths from /W and /DW, Unicode
 * from the Type 0 font.
 */
abstract class CIDFont extends OutlineFont {

    /** The width of CIDs /W does not list, per unit of font size. */
    private final float defaultWidth;
    /** The widths /W gives, per unit of font size. */
    private final Map<Character, Float> widths = new HashMap<Character, Float>();
    private Font javaFont;

    CIDFont(String baseFont, PDFObject fontObj, PDFFontDescriptor descriptor) throws IOException {
        super(baseFont, fontObj, descriptor);
        PDFObject dw = fontObj.getDictRef("DW");
        // /DW is in glyph units of a 1000 unit em and defaults to 1000. Dividing by 1000 gives the
        // width per unit of font size, so a /DW of 500 gives 0.5.
        defaultWidth = (dw == null ? 1000 : dw.getFloatValue()) / 1000;
        PDFObject w = fontObj.getDictRef("W");
        if (w != null) {
            PDFObject[] items = w.getArray();
            // /W mixes two forms: "c [w1 w2 ...]" gives widths for c, c+1 and so on, and "cfirst
            // clast w" gives one width to a whole range. The condition makes sure items[i + 1]
            // exists, and a single item left at the end is ignored.
            for (int i = 0; i + 1 < items.length; i++) {
                int first = items[i].getIntValue();
                if (items[i + 1].getType() == PDFObject.ARRAY) {
                    // The pre-increment steps over the width array, so the loop's own increment
                    // lands on the next start CID.
                    PDFObject[] list = items[++i].getArray();
                    for (int j = 0; j < list.length; j++) {
                        // Each width is stored per unit of font size, so 600 becomes 0.6. Later
                        // entries for the same CID replace earlier ones.
                        widths.put((char) (first + j), list[j].getFloatValue() / 1000);
                    }
                } else if (i + 2 < items.length) {
                    // The range end is capped at 0xffff so the loop stays within char keys and
                    // ends. For example "0 70000 500" fills CIDs 0 to 65535.
                    int last = Math.min(items[i + 1].getIntValue(), 0xffff);
                    float width = items[i + 2].getFloatValue() / 1000;
                    for (int cid = first; cid <= last; cid++) {
                        widths.put((char) cid, width);
                    }
                    // Together with the loop's i++, this skips the first, last and width items of
                    // the range form. A range form without its width item is skipped one item at a
                    // time.
                    i += 2;
                }
            }
        }
    }

    /** The width of a CID from /W, else /DW. */
    @Override
    public float getWidth(char cid, String glyphName) {
        Float width = widths.get(cid);
        return width == null ? defaultWidth : width.floatValue();
    }

    /**
     * The outline of a CID taken from a Java font: the glyph of its Unicode char (the CID itself
     * when the font gives none) in the system font of the font's name, else the logical font its
     * descriptor flags choose.
     */
    public GeneralPath getGlyphFromJavaFont(char ch, boolean vertical) {
        // The lock makes the Java font be chosen once when several threads draw with this font.
        synchronized (this) {
            if (javaFont == null) {
                // A system font matching the base font name comes first. Only when there is none
                // does the descriptor choose a logical font.
                TTFBasedFont system = TTFBasedFont.getTTBasedFont(getBaseFont(), getDescriptor());
                javaFont = system != null ? system.getAWTFont() : JavaFontOutlines.logicalFont(getDescriptor(), getBaseFont());
            }
        }
        char unicode = mapCharacter(ch, true, false);
        return new JavaFontOutlines(javaFont).getOutline(unicode == '\uffff' ? ch : unicode, null);
    }

    @Override
    protected GeneralPath getOutline(String glyphName, float width) {
        // These fonts select glyphs by CID through getOutline(char, float), so a glyph name never
        // yields an outline here.
        return null;
    }

    @Override
    public int getStyle() {
        return getDescriptor().calculateStyle();
    }

    /** The Unicode map of the Type 0 font. */
    @Override
    public PDFFontToUnicodeMap getUnicodeMapping() {
        // The result is null when this font has no parent Type 0 font.
        return getParent() == null ? null : getParent().getUnicodeMapping();
    }
}
