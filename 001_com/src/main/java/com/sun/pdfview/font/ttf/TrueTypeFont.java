package com.sun.pdfview.font.ttf;

import com.sun.pdfview.font.ttf.table.CmapTable;
import com.sun.pdfview.font.ttf.table.GlyfTable;
import com.sun.pdfview.font.ttf.table.HeadTable;
import com.sun.pdfview.font.ttf.table.HheaTable;
import com.sun.pdfview.font.ttf.table.HmtxTable;
import com.sun.pdfview.font.ttf.table.LocaTable;
import com.sun.pdfview.font.ttf.table.MaxpTable;
import com.sun.pdfview.font.ttf.table.NameTable;
import com.sun.pdfview.font.ttf.table.OS2Table;
import com.sun.pdfview.font.ttf.table.PostTable;

/**
 * Collects the tables of a TrueType font and writes the font file.
 */
public class TrueTypeFont {

    public TrueTypeFont() {
    }

    public void addTable(HeadTable table) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void addTable(HmtxTable table) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void addTable(NameTable table) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void addTable(CmapTable table) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void addTable(HheaTable table) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void addTable(GlyfTable table) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void addTable(LocaTable table) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void addTable(MaxpTable table) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void addTable(PostTable table) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void addTable(OS2Table table) {
        throw new UnsupportedOperationException("issue 7");
    }

    /** The font file: table directory sorted by tag, padded tables and checksums. */
    public byte[] writeFont() {
        throw new UnsupportedOperationException("issue 7");
    }
}
