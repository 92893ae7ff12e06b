package com.sun.pdfview.font;

public class LatinCharMapper implements ICharMapper {

    private int[] srcCodeToCharIndex;

    LatinCharMapper(final int[] srcCodeToCharIndex) {
        this.srcCodeToCharIndex = srcCodeToCharIndex;
    }

    @Override
    public String getCharName(final char ch) {
        // The lookup throws if ch lies beyond the length of the code table.
        return FontSupport.getName(srcCodeToCharIndex[ch]);
    }

    @Override
    public int getUnicodeValue(final char src) {
        // This throws NullPointerException if no character matches the name.
        return AdobeCharNames.getCharBasedOnAdobeName(getCharName(src)).charValue();
    }

}
