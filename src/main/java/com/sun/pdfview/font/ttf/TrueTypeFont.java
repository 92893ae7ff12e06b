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
import com.sun.pdfview.font.ttf.table.TrueTypeTable;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Collects the tables of a TrueType font and writes the font file.
 */
public class TrueTypeFont {

    /** Tables by tag; the order of the tag strings is the order of the tags as numbers. */
    private final Map<String, TrueTypeTable> tables = new TreeMap<String, TrueTypeTable>();

    public TrueTypeFont() {
    }

    public void addTable(HeadTable table) {
        add(table);
    }

    public void addTable(HmtxTable table) {
        add(table);
    }

    public void addTable(NameTable table) {
        add(table);
    }

    public void addTable(CmapTable table) {
        add(table);
    }

    public void addTable(HheaTable table) {
        add(table);
    }

    public void addTable(GlyfTable table) {
        add(table);
    }

    public void addTable(LocaTable table) {
        add(table);
    }

    public void addTable(MaxpTable table) {
        add(table);
    }

    public void addTable(PostTable table) {
        add(table);
    }

    public void addTable(OS2Table table) {
        add(table);
    }

    private void add(TrueTypeTable table) {
        tables.put(table.getTag(), table);
    }

    /** The font file: table directory sorted by tag, padded tables and checksums. */
    public byte[] writeFont() {
        int numTables = tables.size();
        // Tables are written in tag order; "glyf" comes before "loca", so the glyph offsets are
        // filled in when the loca table is written.
        List<byte[]> data = new ArrayList<byte[]>(numTables);
        // 12-byte offset table plus one 16-byte directory entry per table.
        int size = 12 + 16 * numTables;
        for (TrueTypeTable table : tables.values()) {
            // Each table's data is fetched once here, so directory checksums and the body use the
            // same bytes.
            byte[] d = table.getData();
            data.add(d);
            size += padded(d.length);
        }

        ByteBuffer out = ByteBuffer.allocate(size);
        // entrySelector is floor(log2(numTables)); 10 tables give 3, searchRange 128 and
        // rangeShift 32.
        int entrySelector = 31 - Integer.numberOfLeadingZeros(numTables);
        int searchRange = 16 << entrySelector;
        // sfnt version 1.0, the tag for TrueType outlines.
        out.putInt(0x00010000);
        out.putShort((short) numTables);
        out.putShort((short) searchRange);
        out.putShort((short) entrySelector);
        out.putShort((short) (numTables * 16 - searchRange));

        int offset = 12 + 16 * numTables;
        int headOffset = -1;
        int i = 0;
        for (TrueTypeTable table : tables.values()) {
            byte[] d = data.get(i++);
            if ("head".equals(table.getTag())) {
                headOffset = offset;
            }
            out.put(table.getTag().getBytes(StandardCharsets.US_ASCII));
            out.putInt(checksum(d));
            out.putInt(offset);
            out.putInt(d.length);
            // Offsets advance by the padded length, so every table starts on a 4-byte boundary.
            offset += padded(d.length);
        }
        for (byte[] d : data) {
            out.put(d);
            // The padding bytes are skipped, not written; they stay zero from allocate.
            out.position(out.position() + padded(d.length) - d.length);
        }

        byte[] font = out.array();
        // Must run after every table is in the buffer, because the adjustment is taken over the
        // whole file with the field still 0.
        if (headOffset >= 0) {
            // checkSumAdjustment, written as 0 by the head table
            out.putInt(headOffset + 8, 0xB1B0AFBA - checksum(font));
        }
        return font;
    }

    private static int padded(int length) {
        // Rounds up to a multiple of 4; 13 becomes 16 and 16 stays 16.
        return (length + 3) & ~3;
    }

    /** The sum of the data as big endian 32 bit numbers, the last one padded with zeros. */
    private static int checksum(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            // Overflow wraps, which gives the sum modulo 2^32 that the format expects.
            sum += (data[i] & 0xFF) << (24 - 8 * (i & 3));
        }
        return sum;
    }
}
