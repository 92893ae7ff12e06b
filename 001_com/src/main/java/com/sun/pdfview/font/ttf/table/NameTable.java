package com.sun.pdfview.font.ttf.table;

/**
 * The name table.
 */
public class NameTable {

    public NameTable() {
    }

    public void addRecord(short platformID, short platformSpecificID, short languageID, short nameID, String value) {
        throw new UnsupportedOperationException("issue 7");
    }
}
