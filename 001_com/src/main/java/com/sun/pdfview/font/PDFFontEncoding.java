package com.sun.pdfview.font;

/**
 * The encoding of a simple font: a base encoding and its /Differences.
 */
public class PDFFontEncoding {

    /** 0 for the standard encoding. */
    public int getType() {
        throw new UnsupportedOperationException("issue 5");
    }

    /** The Unicode char of a code, or null when the encoding gives none. */
    public Character getCharFromEncoding(char c) {
        throw new UnsupportedOperationException("issue 5");
    }
}
