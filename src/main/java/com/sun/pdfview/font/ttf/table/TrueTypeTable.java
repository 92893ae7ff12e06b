package com.sun.pdfview.font.ttf.table;

/**
 * A table of a TrueType font: its tag and its binary form.
 */
public abstract class TrueTypeTable {

    private final String tag;

    /**
     * Package-private, so only the table classes of this package extend it.
     */
    TrueTypeTable(String tag) {
        this.tag = tag;
    }

    /** The four letter tag of the table. */
    public String getTag() {
        // Not always letters: "OS/2" is one tag.
        return tag;
    }

    /** The table as written in the font file, without padding. */
    public abstract byte[] getData();
}
