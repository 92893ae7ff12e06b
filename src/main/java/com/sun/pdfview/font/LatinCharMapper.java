/*
 * Maps a source code to Unicode in two steps: the code indexes a table to get a glyph name, and
 * that name is looked up as an Adobe character name.
 */
package com.sun.pdfview.font;

public class LatinCharMapper implements ICharMapper {

    private int[] srcCodeToCharIndex;

    LatinCharMapper(final int[] srcCodeToCharIndex) {
        this.srcCodeToCharIndex = srcCodeToCharIndex;
    }

    @Override
    public String getCharName(final char ch) {
        // The char is used directly as the table index, so it must be below the table length.
        return FontSupport.getName(srcCodeToCharIndex[ch]);
    }

    @Override
    public int getUnicodeValue(final char src) {
        // 0 when no character matches the name, as the other mappers give.
        final Character c = AdobeCharNames.getCharBasedOnAdobeName(getCharName(src));
        return c == null ? 0 : c.charValue();
    }

}
