package com.sun.pdfview.font;

import com.sun.pdfview.PDFObject;

import java.awt.geom.GeneralPath;
import java.io.IOException;

/**
 * A CID font with CFF outlines, the descendant of a Type 0 font. Glyphs come from the outline
 * source of its embedded program by CID, else from a Java font.
 */
public class CIDFontType0 extends CIDFont {

    /** The outlines of the embedded program, or null. */
    private final OutlineSource program;

    /**
     * @param program the outlines of the embedded CFF program, or null to draw with a Java font
     */
    CIDFontType0(String baseFont, PDFObject fontObj, PDFFontDescriptor descriptor, OutlineSource program)
            throws IOException {
        super(baseFont, fontObj, descriptor);
        this.program = program;
    }

    @Override
    protected GeneralPath getOutline(char cid, float width) {
        // A CFF program is asked by CID, so CID-keyed programs find the glyph the CID selects.
        if (program instanceof CFFFontProgram) {
            return ((CFFFontProgram) program).getOutlineForCID(cid);
        }
        // Other outline sources get the CID as a code with no name. Without a program, the
        // horizontal glyph comes from a Java font.
        return program != null ? program.getOutline(cid, null) : getGlyphFromJavaFont(cid, false);
    }
}
