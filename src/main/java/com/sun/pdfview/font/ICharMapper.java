package com.sun.pdfview.font;

import javax.annotation.Nonnull;

/**
 * Translates characters from the document's character encoding to Unicode
 * values.
 */
public interface ICharMapper {

    /**
     * This never returns null; the mapping from document character code to name comes from the
     * implementation.
     */
    @Nonnull
    public String getCharName(final char ch);

    /**
     * Translates a character from the document's character encoding to a
     * Unicode value.
     *
     * @param src Character in the document's character encoding.
     *
     * @return Unicode value.
     */
    public int getUnicodeValue(char src);
}
