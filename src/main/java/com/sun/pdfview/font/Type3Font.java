package com.sun.pdfview.font;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFObject;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFParser;
import com.sun.pdfview.PDFRenderer;

import inet.PDFFontToUnicodeMap;

import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A font whose glyphs are content streams of the document (/CharProcs). A glyph's shape is the
 * union of what its procedure paints, brought to glyph space per unit of font size by
 * /FontMatrix.
 */
public class Type3Font extends PDFFont {

    private final AffineTransform fontMatrix;
    private final Rectangle2D bbox;
    private final PDFObject charProcs;
    private final Map<String, PDFObject> resources;
    private final int firstChar;
    private final float[] widths;
    private final PDFFontToUnicodeMap toUnicode;

    /**
     * @param resources the resources the font was found in, used when it has none of its own
     * @param toUnicode the font's /ToUnicode map, or null
     */
    Type3Font(String baseFont, PDFObject fontObj, PDFFontDescriptor descriptor, Map<String, PDFObject> resources,
            PDFFontToUnicodeMap toUnicode) throws IOException {
        super(baseFont, descriptor);
        this.toUnicode = toUnicode;
        PDFObject matrix = fontObj.getDictRef("FontMatrix");
        if (matrix != null) {
            PDFObject[] m = matrix.getArray();
            fontMatrix = new AffineTransform(m[0].getFloatValue(), m[1].getFloatValue(), m[2].getFloatValue(),
                    m[3].getFloatValue(), m[4].getFloatValue(), m[5].getFloatValue());
        } else {
            // Without /FontMatrix, glyph space is taken as 1/1000 of text space.
            fontMatrix = AffineTransform.getScaleInstance(0.001, 0.001);
        }
        PDFObject bboxObj = fontObj.getDictRef("FontBBox");
        bbox = bboxObj == null ? null : PDFFile.parseRect(bboxObj);
        charProcs = fontObj.getDictRef("CharProcs");
        PDFObject own = fontObj.getDictRef("Resources");
        // The font's own /Resources win over those of the page it was found on.
        this.resources = own != null ? own.getDictionary() : resources;
        PDFObject first = fontObj.getDictRef("FirstChar");
        // With no /FirstChar, /Widths is indexed from code 0.
        firstChar = first == null ? 0 : first.getIntValue();
        PDFObject widthsObj = fontObj.getDictRef("Widths");
        PDFObject[] w = widthsObj == null ? new PDFObject[0] : widthsObj.getArray();
        widths = new float[w.length];
        for (int i = 0; i < w.length; i++) {
            widths[i] = w[i].getFloatValue();
        }
        setEncoding(new PDFFontEncoding(baseFont, fontObj.getDictRef("Encoding"), null));
    }

    /**
     * The glyph of a code: its procedure (found by the glyph name of the encoding) parsed and
     * painted, its advance from /Widths.
     */
    @Override
    public PDFGlyph getGlyph(char src, String name, boolean vertical) {
        int index = src - firstChar;
        // Codes outside /Widths advance by 0. With firstChar 32, code 33 uses widths[1].
        float width = index >= 0 && index < widths.length ? widths[index] : 0;
        // Only the x scale of the matrix applies: width 500 with the default matrix advances 0.5.
        Point2D.Float advance = new Point2D.Float((float) (width * fontMatrix.getScaleX()), 0);
        if (name == null) {
            // Without a given name, the glyph name comes from the encoding.
            name = getEncoding().getGlyphName(src);
        }
        GeneralPath shape = null;
        try {
            PDFObject proc = name == null || charProcs == null ? null : charProcs.getDictRef(name);
            if (proc != null) {
                PDFPage glyphPage = new PDFPage(bbox, 0);
                PDFParser parser = new PDFParser(glyphPage, proc.getStream(), resources, getFontGenerationListener());
                parser.setSkip(true);
                parser.go(true);
                // The shape is everything the procedure fills, mapped through /FontMatrix.
                shape = new GeneralPath(PDFRenderer.getFilledArea(glyphPage, fontMatrix));
            }
        } catch (IOException e) {
            // An unreadable procedure is logged, and the glyph still advances but has no shape.
            Logger.getLogger(Type3Font.class).warn("Cannot read glyph " + name + " of " + getBaseFont(), e);
        }
        return new PDFGlyph(src, name, shape, advance);
    }

    @Override
    public int getStyle() {
        return getDescriptor().calculateStyle();
    }

    @Override
    public PDFFontToUnicodeMap getUnicodeMapping() {
        return toUnicode;
    }

    /** Type 3 glyphs have no AWT font. */
    @Override
    public Font getAWTFont() {
        return null;
    }
}
