/*
 * Collects name records and serializes them as a format 0 name table. The output is a 6-byte
 * header, then one 12-byte record per entry, sorted by its four ids, then the string storage.
 * Records are kept in the order they are added, and duplicates are kept; sorting happens on a copy
 * each time getData runs. Because the storage follows the records directly, its offset is the size
 * of the header buffer. Each record's offset is counted from the start of that storage.
 */
package com.sun.pdfview.font.ttf.table;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The name table.
 */
public class NameTable extends TrueTypeTable {

    /**
     * Charset.forName throws an unchecked exception when the runtime has no such charset, and that
     * would happen while this class is loading.
     */
    private static final Charset MAC_ROMAN = Charset.forName("x-MacRoman");

    private final List<NameRecord> records = new ArrayList<NameRecord>();

    public NameTable() {
        super("name");
    }

    public void addRecord(short platformID, short platformSpecificID, short languageID, short nameID, String value) {
        records.add(new NameRecord(new short[] { platformID, platformSpecificID, languageID, nameID }, value));
    }

    /**
     * Format 0, records sorted by their four ids; strings in MacRoman for the Macintosh
     * platform (1), UTF-16BE for the others.
     */
    @Override
    public byte[] getData() {
        List<NameRecord> sorted = new ArrayList<NameRecord>(records);
        Collections.sort(sorted, new Comparator<NameRecord>() {
            @Override
            public int compare(NameRecord a, NameRecord b) {
                for (int i = 0; i < a.ids.length; i++) {
                    if (a.ids[i] != b.ids[i]) {
                        // Masking compares the ids as unsigned 16-bit values, so 0x8000 sorts
                        // after 0x7FFF. The difference of two values in 0..65535 fits in an int
                        // without overflow.
                        return (a.ids[i] & 0xFFFF) - (b.ids[i] & 0xFFFF);
                    }
                }
                return 0;
            }
        });
        int count = sorted.size();
        // For example, three records take 6 + 36 = 42 bytes, and 42 is also the storage offset
        // written two lines below.
        ByteBuffer head = ByteBuffer.allocate(6 + 12 * count);
        head.putShort((short) 0);
        head.putShort((short) count);
        head.putShort((short) head.capacity());
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        for (NameRecord r : sorted) {
            // Platform 1 is the Macintosh; every other platform gets two bytes per UTF-16 unit.
            byte[] value = r.value.getBytes(r.ids[0] == 1 ? MAC_ROMAN : StandardCharsets.UTF_16BE);
            for (short id : r.ids) {
                head.putShort(id);
            }
            // The length is in encoded bytes, not characters.
            head.putShort((short) value.length);
            // The offset is the storage size before this string is appended: five UTF-16
            // characters give offset 0 and length 10, and the next string then starts at 10.
            head.putShort((short) strings.size());
            strings.write(value, 0, value.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.array(), 0, head.capacity());
        out.write(strings.toByteArray(), 0, strings.size());
        return out.toByteArray();
    }

    /** platformID, platformSpecificID, languageID and nameID, and the string. */
    private static class NameRecord {
        private final short[] ids;
        private final String value;

        NameRecord(short[] ids, String value) {
            this.ids = ids;
            this.value = value;
        }
    }
}
