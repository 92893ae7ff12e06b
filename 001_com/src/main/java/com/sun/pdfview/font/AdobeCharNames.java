package com.sun.pdfview.font;

/**
 * Unicode chars of Adobe glyph names.
 */
public class AdobeCharNames {

    /** The char a glyph name stands for, or null for an unknown name. */
    public static Character getCharBasedOnAdobeName(String name) {
        throw new UnsupportedOperationException("issue 5");
    }
}
