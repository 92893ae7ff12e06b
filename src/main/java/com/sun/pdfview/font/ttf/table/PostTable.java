package com.sun.pdfview.font.ttf.table;

import com.sun.pdfview.font.ttf.TTFUnit;

import java.nio.ByteBuffer;

/**
 * The post table.
 */
public class PostTable extends TrueTypeTable {

    private int isFixedPitch;

    public PostTable() {
        super("post");
    }

    public void setIsFixedPitch(int isFixedPitch) {
        this.isFixedPitch = isFixedPitch;
    }

    /** Version 3.0: no glyph names. */
    @Override
    public byte[] getData() {
        // 32 bytes: a version 3.0 post table has no glyph name data after its header.
        ByteBuffer buf = ByteBuffer.allocate(32);
        buf.putInt(0x00030000);
        buf.putInt(0); // italicAngle
        // Negative: the underline sits below the baseline.
        buf.putShort(TTFUnit.toUnits(-0.1)); // underlinePosition
        buf.putShort(TTFUnit.toUnits(0.05)); // underlineThickness
        // 0 for proportional glyphs, nonzero for monospaced ones.
        buf.putInt(isFixedPitch);
        // minMemType42, maxMemType42, minMemType1 and maxMemType1 stay 0
        return buf.array();
    }
}
