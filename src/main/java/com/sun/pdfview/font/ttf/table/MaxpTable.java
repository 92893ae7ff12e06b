package com.sun.pdfview.font.ttf.table;

import java.nio.ByteBuffer;

/**
 * The maxp table.
 */
public class MaxpTable extends TrueTypeTable {

    private short numGlyphs;
    private short maxPoints;
    private short maxContours;

    public MaxpTable() {
        super("maxp");
    }

    public void setNumGlyphs(short v) {
        numGlyphs = v;
    }

    public void setMaxPoints(short v) {
        maxPoints = v;
    }

    public void setMaxContours(short v) {
        maxContours = v;
    }

    /** Version 1.0; the glyphs have no instructions and no components. */
    @Override
    public byte[] getData() {
        // 32 bytes: the fixed size of a version 1.0 maxp table.
        ByteBuffer buf = ByteBuffer.allocate(32);
        buf.putInt(0x00010000);
        buf.putShort(numGlyphs);
        buf.putShort(maxPoints);
        buf.putShort(maxContours);
        buf.putShort((short) 0); // maxCompositePoints
        buf.putShort((short) 0); // maxCompositeContours
        // Two zones: the twilight zone and the glyph zone.
        buf.putShort((short) 2); // maxZones
        // maxTwilightPoints, maxStorage, maxFunctionDefs, maxInstructionDefs, maxStackElements,
        // maxSizeOfInstructions, maxComponentElements and maxComponentDepth stay 0
        return buf.array();
    }
}
