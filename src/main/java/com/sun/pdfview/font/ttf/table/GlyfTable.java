package com.sun.pdfview.font.ttf.table;

import com.sun.pdfview.font.ttf.glyph.Glyf;

import java.io.ByteArrayOutputStream;

/**
 * The glyf table; writing it fills the offsets of its loca table.
 */
public class GlyfTable extends TrueTypeTable {

    private final LocaTable loca;
    private final Glyf[] glyphs;

    public GlyfTable(LocaTable loca, int numGlyphs) {
        super("glyf");
        this.loca = loca;
        glyphs = new Glyf[numGlyphs];
    }

    public void setGlyph(int index, Glyf glyph) {
        glyphs[index] = glyph;
    }

    /** The glyphs, each padded to 4 bytes; a glyph never set is empty. */
    @Override
    public byte[] getData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < glyphs.length; i++) {
            // A glyph never set gets the same offset as the next one, so its length is 0.
            loca.setOffset(i, out.size());
            if (glyphs[i] != null) {
                byte[] data = glyphs[i].toByteBuffer().array();
                out.write(data, 0, data.length);
                // Padding keeps every offset a multiple of 4, so LocaTable can store short offsets
                // halved without losing a bit.
                while (out.size() % 4 != 0) {
                    out.write(0);
                }
            }
        }
        // The closing offset is the table length. The loca offsets are only filled in here, so
        // this must run before LocaTable.getData.
        loca.setOffset(glyphs.length, out.size());
        return out.toByteArray();
    }
}
