package com.sun.pdfview.font.ttf.table;

/**
 * The hmtx table: advance and left side bearing of each glyph.
 */
public class HmtxTable {

    public HmtxTable(int numGlyphs) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setAdvanceWidth(int glyphId, short advance) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setLeftSideBearing(int glyphId, short lsb) {
        throw new UnsupportedOperationException("issue 7");
    }

    public short getAdvance(int glyphId) {
        throw new UnsupportedOperationException("issue 7");
    }
}
