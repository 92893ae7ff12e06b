/*
 * Builds the cmap table bytes: a 4 byte header, one 8 byte encoding record per subtable in key
 * order, then the subtables back to back, with each record's offset counted from the table start.
 */
package com.sun.pdfview.font.ttf.table;

import com.sun.pdfview.font.ttf.cmap.CMapFormat4;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * The cmap table: character to glyph subtables by platform and encoding.
 */
public class CmapTable extends TrueTypeTable {

    /** Subtables by platformID << 16 | platformSpecificID, the order of the encoding records. */
    private final Map<Integer, CMapFormat4> cMaps = new TreeMap<Integer, CMapFormat4>();

    public CmapTable() {
        super("cmap");
    }

    public void addCMap(short platformID, short platformSpecificID, CMapFormat4 cMap) {
        // Platform goes in the high 16 bits, so records sort by platform, then encoding; 3 and 1
        // give 0x00030001, and adding that pair again replaces the earlier subtable.
        cMaps.put((platformID & 0xFFFF) << 16 | (platformSpecificID & 0xFFFF), cMap);
    }

    @Override
    public byte[] getData() {
        ByteBuffer head = ByteBuffer.allocate(4 + 8 * cMaps.size());
        head.putShort((short) 0); // version
        head.putShort((short) cMaps.size());
        ByteArrayOutputStream subtables = new ByteArrayOutputStream();
        for (Map.Entry<Integer, CMapFormat4> e : cMaps.entrySet()) {
            head.putInt(e.getKey());
            // With two subtables the header is 4 + 16 = 20 bytes, so the first offset is 20 and
            // the second is 20 plus the first subtable's length.
            head.putInt(head.capacity() + subtables.size());
            byte[] data = e.getValue().getData();
            subtables.write(data, 0, data.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.array(), 0, head.capacity());
        out.write(subtables.toByteArray(), 0, subtables.size());
        return out.toByteArray();
    }
}
