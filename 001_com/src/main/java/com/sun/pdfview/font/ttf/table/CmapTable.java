package com.sun.pdfview.font.ttf.table;

import com.sun.pdfview.font.ttf.cmap.CMapFormat4;

/**
 * The cmap table: character to glyph subtables by platform and encoding.
 */
public class CmapTable {

    public CmapTable() {
    }

    public void addCMap(short platformID, short platformSpecificID, CMapFormat4 cMap) {
        throw new UnsupportedOperationException("issue 7");
    }
}
