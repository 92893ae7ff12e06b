package com.sun.pdfview.font.ttf.table;

/**
 * The hhea table.
 */
public class HheaTable {

    public HheaTable() {
    }

    public void setNumOfLongHorMetrics(short v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setAdvanceWidthMax(short v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setAscent(short v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setDescent(short v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setCaretSlopeRise(short v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setXMaxExtent(short v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setMinLeftSideBearing(short v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setMinRightSideBearing(short v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public short getAscent() {
        throw new UnsupportedOperationException("issue 7");
    }

    public short getDescent() {
        throw new UnsupportedOperationException("issue 7");
    }

    public short getLineGap() {
        throw new UnsupportedOperationException("issue 7");
    }
}
