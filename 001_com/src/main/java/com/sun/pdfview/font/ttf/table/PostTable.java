package com.sun.pdfview.font.ttf.table;

/**
 * The post table.
 */
public class PostTable {

    public PostTable() {
    }

    public void setIsFixedPitch(int isFixedPitch) {
        throw new UnsupportedOperationException("issue 7");
    }
}
