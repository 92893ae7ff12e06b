package com.sun.pdfview.font.ttf.table;

/**
 * The head table.
 */
public class HeadTable {

    public HeadTable() {
    }

    public void setFontRevision(int fontRevision) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setUnitsPerEm(short unitsPerEm) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setXMin(short v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setYMin(short v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setXMax(short v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setYMax(short v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setIndexToLocFormat(short v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setLowestRecPPem(short v) {
        throw new UnsupportedOperationException("issue 7");
    }
}
