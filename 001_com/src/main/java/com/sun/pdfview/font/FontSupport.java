package com.sun.pdfview.font;

/**
 * The standard glyph-name table and the encoding tables of the base encodings, Symbol and
 * ZapfDingbats.
 */
public class FontSupport {

    /** A name of the standard glyph-name table. */
    public static String getName(int index) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static String getCharNameFromSymbolEncoding(char ch) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static int getUnicodeFromSymbolEncoding(char ch) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static String getCharNameFromZapfDingbatsEncoding(char ch) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static int getUnicodeFromZapfDingbatsEncoding(char ch) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static char getUnicodeFromMacEncoding(char ch) {
        throw new UnsupportedOperationException("issue 5");
    }
}
