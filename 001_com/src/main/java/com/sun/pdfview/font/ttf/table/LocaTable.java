package com.sun.pdfview.font.ttf.table;

/**
 * The loca table: the offset of each glyph in the glyf table.
 */
public class LocaTable {

    public LocaTable(int numGlyphs, boolean isLong) {
        throw new UnsupportedOperationException("issue 7");
    }
}
