package com.sun.pdfview.font.ttf.table;

/**
 * The maxp table.
 */
public class MaxpTable {

    public MaxpTable() {
    }

    public void setNumGlyphs(short v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setMaxPoints(short v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setMaxContours(short v) {
        throw new UnsupportedOperationException("issue 7");
    }
}
