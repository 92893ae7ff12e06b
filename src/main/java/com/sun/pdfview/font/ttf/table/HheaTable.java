/*
 * Builds the 36-byte hhea table from the vertical metrics and horizontal extremes the caller sets.
 * It keeps the ascent, descent and line gap for reading back through getters. Caret slope run,
 * caret offset, the reserved block and the metric data format are always written as 0. Any value
 * never set is written as 0.
 */
package com.sun.pdfview.font.ttf.table;

import java.nio.ByteBuffer;

/**
 * The hhea table.
 */
public class HheaTable extends TrueTypeTable {

    private short numOfLongHorMetrics;
    private short advanceWidthMax;
    private short ascent;
    private short descent;
    private short lineGap;
    private short caretSlopeRise;
    private short xMaxExtent;
    private short minLeftSideBearing;
    private short minRightSideBearing;

    public HheaTable() {
        super("hhea");
    }

    public void setNumOfLongHorMetrics(short v) {
        numOfLongHorMetrics = v;
    }

    public void setAdvanceWidthMax(short v) {
        advanceWidthMax = v;
    }

    public void setAscent(short v) {
        ascent = v;
    }

    public void setDescent(short v) {
        descent = v;
    }

    public void setCaretSlopeRise(short v) {
        caretSlopeRise = v;
    }

    public void setXMaxExtent(short v) {
        xMaxExtent = v;
    }

    public void setMinLeftSideBearing(short v) {
        minLeftSideBearing = v;
    }

    public void setMinRightSideBearing(short v) {
        minRightSideBearing = v;
    }

    public short getAscent() {
        return ascent;
    }

    public short getDescent() {
        return descent;
    }

    public short getLineGap() {
        return lineGap;
    }

    @Override
    public byte[] getData() {
        // The 36 bytes are one int, twelve shorts and one eight-byte reserved long.
        ByteBuffer buf = ByteBuffer.allocate(36);
        buf.putInt(0x00010000); // version 1.0
        buf.putShort(ascent);
        buf.putShort(descent);
        buf.putShort(lineGap);
        buf.putShort(advanceWidthMax);
        buf.putShort(minLeftSideBearing);
        buf.putShort(minRightSideBearing);
        buf.putShort(xMaxExtent);
        // With the run fixed at 0 below, any nonzero rise gives a vertical caret.
        buf.putShort(caretSlopeRise);
        buf.putShort((short) 0); // caretSlopeRun
        buf.putShort((short) 0); // caretOffset
        buf.putLong(0); // reserved
        buf.putShort((short) 0); // metricDataFormat
        // HmtxTable writes a full advance and bearing pair for every glyph, so this count has to
        // equal the glyph count for readers to find each glyph's metrics.
        buf.putShort(numOfLongHorMetrics);
        return buf.array();
    }
}
