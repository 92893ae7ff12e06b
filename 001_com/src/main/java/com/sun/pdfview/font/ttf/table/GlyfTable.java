package com.sun.pdfview.font.ttf.table;

import com.sun.pdfview.font.ttf.glyph.Glyf;

/**
 * The glyf table; writing it fills the offsets of its loca table.
 */
public class GlyfTable {

    public GlyfTable(LocaTable loca, int numGlyphs) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setGlyph(int index, Glyf glyph) {
        throw new UnsupportedOperationException("issue 7");
    }
}
