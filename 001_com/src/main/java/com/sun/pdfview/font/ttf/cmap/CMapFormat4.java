package com.sun.pdfview.font.ttf.cmap;

/**
 * A format 4 cmap subtable built from segments of consecutive codes.
 */
public class CMapFormat4 {

    public CMapFormat4(short language) {
        throw new UnsupportedOperationException("issue 7");
    }

    /** Maps startCode..endCode to code + idDelta. */
    public void addSegment(short startCode, short endCode, short idDelta) {
        throw new UnsupportedOperationException("issue 7");
    }
}
