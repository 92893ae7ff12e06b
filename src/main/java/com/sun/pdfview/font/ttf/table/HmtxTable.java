package com.sun.pdfview.font.ttf.table;

import java.nio.ByteBuffer;

/**
 * The hmtx table: advance and left side bearing of each glyph.
 */
public class HmtxTable extends TrueTypeTable {

    private final short[] advances;
    private final short[] leftSideBearings;

    public HmtxTable(int numGlyphs) {
        super("hmtx");
        advances = new short[numGlyphs];
        leftSideBearings = new short[numGlyphs];
    }

    public void setAdvanceWidth(int glyphId, short advance) {
        advances[glyphId] = advance;
    }

    public void setLeftSideBearing(int glyphId, short lsb) {
        leftSideBearings[glyphId] = lsb;
    }

    /** Glyphs past the last long metric have its advance. */
    public short getAdvance(int glyphId) {
        // Clamps indices past the end to the last entry; an empty table throws.
        return advances[Math.min(glyphId, advances.length - 1)];
    }

    /** A long metric for every glyph, as hhea's numOfLongHorMetrics is the glyph count. */
    @Override
    public byte[] getData() {
        // 4 bytes per glyph: advance and left side bearing, 16 bits each.
        ByteBuffer buf = ByteBuffer.allocate(4 * advances.length);
        for (int i = 0; i < advances.length; i++) {
            buf.putShort(advances[i]);
            buf.putShort(leftSideBearings[i]);
        }
        return buf.array();
    }
}
