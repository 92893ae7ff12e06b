package com.sun.pdfview.font;

import com.sun.pdfview.PDFObject;

import java.awt.Font;
import java.awt.geom.GeneralPath;
import java.io.IOException;

/**
 * A CID font with TrueType outlines, the descendant of a Type 0 font. Glyphs of an embedded
 * program are taken by glyph id through /CIDToGIDMap; without a program they come from a Java
 * font.
 */
public class CIDFontType2 extends CIDFont {

    /** The embedded program, or null. */
    private final TrueTypeProgram program;
    /** The glyph id of each CID from a /CIDToGIDMap stream; null for Identity. */
    private char[] cidToGid;

    /**
     * @param program the embedded TrueType or OpenType program, or null when none is embedded
     */
    CIDFontType2(String baseFont, PDFObject fontObj, PDFFontDescriptor descriptor, TrueTypeProgram program)
            throws IOException {
        super(baseFont, fontObj, descriptor);
        this.program = program;
        PDFObject map = fontObj.getDictRef("CIDToGIDMap");
        // Only a stream gives a table. A name such as /Identity leaves cidToGid null, and the CID
        // is then used as the glyph id.
        if (map != null && map.getType() == PDFObject.STREAM) {
            byte[] data = map.getStream();
            // Each CID takes two bytes, so an odd trailing byte is ignored.
            cidToGid = new char[data.length / 2];
            for (int i = 0; i < cidToGid.length; i++) {
                // The bytes are read big-endian and masked with 0xff so a byte above 127 adds no
                // sign bits. For example, 01 02 gives glyph 258.
                cidToGid[i] = (char) ((data[2 * i] & 0xff) << 8 | (data[2 * i + 1] & 0xff));
            }
        }
    }

    /** The AWT font of the embedded TrueType program, null when none is embedded. */
    public Font getNativeFont() {
        return program == null ? null : program.getFont();
    }

    /** The glyph of a CID in the embedded program. */
    @Override
    protected GeneralPath getOutline(char cid, float width) {
        if (program == null) {
            // Without an embedded program there is no outline here (null).
            return null;
        }
        if (cidToGid == null) {
            return program.getOutline(cid);
        }
        // A CID beyond the end of the map has no glyph.
        return cid < cidToGid.length ? program.getOutline(cidToGid[cid]) : null;
    }
}
