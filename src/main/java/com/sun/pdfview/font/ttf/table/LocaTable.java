package com.sun.pdfview.font.ttf.table;

import java.nio.ByteBuffer;

/**
 * The loca table: the offset of each glyph in the glyf table.
 */
public class LocaTable extends TrueTypeTable {

    /** numGlyphs + 1 offsets; the last one is the length of the glyf table. */
    private final int[] offsets;
    private final boolean isLong;

    public LocaTable(int numGlyphs, boolean isLong) {
        super("loca");
        offsets = new int[numGlyphs + 1];
        this.isLong = isLong;
    }

    void setOffset(int index, int offset) {
        offsets[index] = offset;
    }

    /** Long offsets as 32 bit numbers, short ones halved in 16 bits. */
    @Override
    public byte[] getData() {
        // 4 or 2 bytes for each of the numGlyphs + 1 offsets.
        ByteBuffer buf = ByteBuffer.allocate(offsets.length * (isLong ? 4 : 2));
        for (int offset : offsets) {
            if (isLong) {
                buf.putInt(offset);
            } else {
                // Exact only for even offsets, which GlyfTable's 4-byte padding gives. A glyf
                // table of 128 KiB or more does not fit into short offsets.
                buf.putShort((short) (offset / 2));
            }
        }
        return buf.array();
    }
}
