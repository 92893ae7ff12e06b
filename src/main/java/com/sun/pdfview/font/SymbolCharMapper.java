package com.sun.pdfview.font;

/**
 * A character mapper based on the Symbol encoding
 */
public class SymbolCharMapper implements ICharMapper {

    /** Creates a new instance of SymbolCharMapper */
    public SymbolCharMapper() {
    }

    /**
     * Only the character name is taken from the Symbol encoding here.
     */
    @Override
    public String getCharName(final char ch) {
        return FontSupport.getCharNameFromSymbolEncoding(ch);
    }

    /**
     * The Unicode value is also resolved through the Symbol encoding.
     */
    @Override
    public int getUnicodeValue(final char ch) {
        return FontSupport.getUnicodeFromSymbolEncoding(ch);
    }
}
