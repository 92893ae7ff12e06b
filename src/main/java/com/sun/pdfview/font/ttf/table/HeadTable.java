/*
 * Builds the 54-byte TrueType head table: setters store the font revision, units per em, glyph
 * bounding box, loca offset format and smallest readable size, and getData writes them in table
 * order between fixed values. Any field never set is written as 0. The checksum adjustment and
 * both timestamps are always written as 0.
 */
package com.sun.pdfview.font.ttf.table;

import java.nio.ByteBuffer;

/**
 * The head table.
 */
public class HeadTable extends TrueTypeTable {

    private int fontRevision;
    private short unitsPerEm;
    private short xMin;
    private short yMin;
    private short xMax;
    private short yMax;
    private short indexToLocFormat;
    private short lowestRecPPem;

    public HeadTable() {
        super("head");
    }

    public void setFontRevision(int fontRevision) {
        this.fontRevision = fontRevision;
    }

    public void setUnitsPerEm(short unitsPerEm) {
        this.unitsPerEm = unitsPerEm;
    }

    public void setXMin(short v) {
        xMin = v;
    }

    public void setYMin(short v) {
        yMin = v;
    }

    public void setXMax(short v) {
        xMax = v;
    }

    public void setYMax(short v) {
        yMax = v;
    }

    public void setIndexToLocFormat(short v) {
        indexToLocFormat = v;
    }

    public void setLowestRecPPem(short v) {
        lowestRecPPem = v;
    }

    /** The checksum adjustment is written as 0; the font file fills it in. */
    @Override
    public byte[] getData() {
        // The 54 bytes are four ints, two shorts, two longs and nine shorts, so every byte is
        // written and array() returns exactly the table; ByteBuffer is big-endian by default, as
        // TrueType requires.
        ByteBuffer buf = ByteBuffer.allocate(54);
        buf.putInt(0x00010000); // version 1.0
        buf.putInt(fontRevision);
        buf.putInt(0); // checkSumAdjustment
        buf.putInt(0x5F0F3CF5); // magic number
        buf.putShort((short) 1); // flags: baseline at y = 0
        buf.putShort(unitsPerEm);
        buf.putLong(0); // created
        buf.putLong(0); // modified
        buf.putShort(xMin);
        buf.putShort(yMin);
        buf.putShort(xMax);
        buf.putShort(yMax);
        buf.putShort((short) 0); // macStyle
        buf.putShort(lowestRecPPem);
        buf.putShort((short) 2); // fontDirectionHint: left to right and neutral glyphs
        // Must agree with how the loca table writes its offsets: 0 for halved 16-bit offsets, 1
        // for 32-bit ones.
        buf.putShort(indexToLocFormat);
        buf.putShort((short) 0); // glyphDataFormat
        return buf.array();
    }
}
