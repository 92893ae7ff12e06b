package com.sun.pdfview.font;

/**
 * Maps a character code to another code, such as a code to a CID or a CID to a glyph id.
 */
public abstract class PDFCMap {

    public PDFCMap() {
    }

    /**
     * Returns the code that src maps to; both are 16-bit chars.
     */
    public abstract char map(char src);
}
