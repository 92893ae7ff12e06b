package com.sun.pdfview.font;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * An embedded TrueType or OpenType font program (/FontFile2, /FontFile3 /OpenType), loaded as an
 * AWT font of size 1, with the glyph ids its cmap subtables give. Glyph outlines are taken by
 * glyph id, flipped to y up.
 */
class TrueTypeProgram {

    private final Font font;
    /** The cmap table, or null. */
    private ByteBuffer cmap;
    /** The offsets of the cmap subtables in the table, by platform id << 16 | encoding id. */
    private final Map<Integer, Integer> subtables = new HashMap<Integer, Integer>();

    /**
     * Loads a font program. A program AWT refuses (PDF subsets often leave out the name table
     * AWT needs) is written again with a name table added; one without cmap, which AWT takes but
     * draws with its default font, is written again with a cmap that maps no code.
     *
     * @param data the font file
     * @param name the name to give a program that has none
     */
    TrueTypeProgram(byte[] data, String name) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(data);
        // numTables is the unsigned 16-bit value at byte 4. Table records start at byte 12 and are
        // 16 bytes each: tag, checksum, offset, length.
        int numTables = buf.getShort(4) & 0xffff;
        // The TreeMap keeps tags sorted, which is the order writeFont lays out the table directory
        // in.
        Map<String, byte[]> tables = new TreeMap<String, byte[]>();
        for (int i = 0; i < numTables; i++) {
            int record = 12 + 16 * i;
            String tag = new String(data, record, 4, StandardCharsets.ISO_8859_1);
            int offset = buf.getInt(record + 8);
            int length = buf.getInt(record + 12);
            byte[] table = new byte[length];
            // A record pointing past the end of data makes arraycopy throw
            // IndexOutOfBoundsException.
            System.arraycopy(data, offset, table, 0, length);
            tables.put(tag, table);
        }
        // The added subtable has one segment, 0xFFFF..0xFFFF, with delta 1, so its glyph is
        // (0xFFFF + 1) & 0xFFFF = 0.
        if (!tables.containsKey("cmap")) {
            // one (3,1) subtable of format 4 whose only segment, 0xFFFF, maps to glyph 0
            tables.put("cmap", ByteBuffer.allocate(36).putInt(1).putInt(3 << 16 | 1).putInt(12).putInt(4 << 16 | 24)
                    .putInt(2).putInt(2 << 16).putInt(0xffff).putInt(0xffff).putInt(1 << 16).array());
            // buf still wraps the original bytes, so the sfnt version is kept. The retry below
            // also writes from tables, so it keeps this cmap too.
            data = writeFont(buf.getInt(0), tables);
        }
        Font loaded;
        try {
            loaded = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(data));
        } catch (FontFormatException e) {
            // Replaces any name table the program had.
            tables.put("name", nameTable(name));
            try {
                loaded = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(writeFont(buf.getInt(0), tables)));
            } catch (FontFormatException e2) {
                throw new IOException("Cannot load font program " + name, e2);
            }
        }
        font = loaded;
        byte[] cmapTable = tables.get("cmap");
        if (cmapTable != null) {
            cmap = ByteBuffer.wrap(cmapTable);
            // Each 8-byte encoding record from byte 4 holds the platform and encoding id as one
            // int, the same key form hasCmap uses; (3,1) is 0x00030001.
            int count = cmap.getShort(2) & 0xffff;
            for (int i = 0; i < count; i++) {
                int record = 4 + 8 * i;
                subtables.put(cmap.getInt(record), cmap.getInt(record + 4));
            }
        }
    }

    /** The AWT font of the program, size 1. */
    Font getFont() {
        return font;
    }

    /** Whether the program has a cmap subtable for the platform and encoding. */
    boolean hasCmap(int platform, int encoding) {
        return subtables.containsKey(platform << 16 | encoding);
    }

    /**
     * The glyph id of a code in a cmap subtable (formats 0, 4, 6 and 12).
     *
     * @return the glyph id, 0 when the subtable is missing or does not map the code
     */
    int getGlyphId(int platform, int encoding, int code) {
        Integer offset = subtables.get(platform << 16 | encoding);
        if (offset == null) {
            return 0;
        }
        int off = offset.intValue();
        switch (u16(off)) {
            case 0:
                // Format 0 holds 256 one-byte glyph ids after the format, length and language
                // fields.
                return code < 256 ? cmap.get(off + 6 + code) & 0xff : 0;
            case 4: {
                // The format 4 arrays follow one another, each segX2 bytes long: end codes from
                // off + 14, a 2-byte pad, then starts, deltas and range offsets. i steps 2 bytes
                // per segment.
                int segX2 = u16(off + 6);
                int ends = off + 14;
                int starts = ends + segX2 + 2;
                int deltas = starts + segX2;
                int ranges = deltas + segX2;
                for (int i = 0; i < segX2; i += 2) {
                    // Segments are sorted by end code, so the first one whose end is not below the
                    // code is the only one that can hold it.
                    if (code > u16(ends + i)) {
                        continue;
                    }
                    int start = u16(starts + i);
                    if (code < start) {
                        return 0;
                    }
                    int delta = u16(deltas + i);
                    int rangeOffset = u16(ranges + i);
                    if (rangeOffset == 0) {
                        // The delta is added modulo 65536; code 0x41 with delta 0xFFE3 gives 0x24.
                        return (code + delta) & 0xffff;
                    }
                    // A range offset counts from its own position in the array into the glyph id
                    // array.
                    int gid = u16(ranges + i + rangeOffset + 2 * (code - start));
                    return gid == 0 ? 0 : (gid + delta) & 0xffff;
                }
                return 0;
            }
            case 6: {
                int index = code - u16(off + 6);
                return index >= 0 && index < u16(off + 8) ? u16(off + 10 + 2 * index) : 0;
            }
            case 12: {
                // In format 12, the group count follows a 32-bit length and language. Each 12-byte
                // group holds the start code, end code and start glyph.
                int groups = cmap.getInt(off + 12);
                for (int i = 0; i < groups; i++) {
                    int group = off + 16 + 12 * i;
                    if (code >= cmap.getInt(group) && code <= cmap.getInt(group + 4)) {
                        return cmap.getInt(group + 8) + code - cmap.getInt(group);
                    }
                }
                return 0;
            }
            default:
                return 0;
        }
    }

    private int u16(int offset) {
        return cmap.getShort(offset) & 0xffff;
    }

    private GlyphVector glyph(int gid) {
        return font.createGlyphVector(JavaFontOutlines.FRC, new int[] { gid });
    }

    /** The outline of a glyph, y up; null for a glyph id the program does not hold. */
    GeneralPath getOutline(int gid) {
        if (gid < 0 || gid >= font.getNumGlyphs()) {
            return null;
        }
        GeneralPath path = new GeneralPath(glyph(gid).getGlyphOutline(0));
        path.transform(AffineTransform.getScaleInstance(1, -1));
        return path;
    }

    /** The advance width of a glyph per unit of font size. */
    float getWidth(int gid) {
        return glyph(gid).getGlyphMetrics(0).getAdvanceX();
    }

    /** A name table (format 0, Windows Unicode English) naming the font. */
    private static byte[] nameTable(String name) throws IOException {
        // Name ids 1, 2, 4 and 6 are family, subfamily, full name and PostScript name. The
        // PostScript name takes no spaces, so they become hyphens.
        String[] values = { name, "Regular", name, name.replace(' ', '-') };
        int[] ids = { 1, 2, 4, 6 };
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        ByteBuffer head = ByteBuffer.allocate(6 + 12 * ids.length);
        // Format 0, the record count, and the string offset: 6 + 12 * 4 = 54, right after the
        // records.
        head.putShort((short) 0).putShort((short) ids.length).putShort((short) head.capacity());
        for (int i = 0; i < ids.length; i++) {
            byte[] s = values[i].getBytes(StandardCharsets.UTF_16BE);
            // Windows platform, Unicode BMP, US English; the strings are UTF-16BE, as that
            // platform uses.
            head.putShort((short) 3).putShort((short) 1).putShort((short) 0x409).putShort((short) ids[i]);
            head.putShort((short) s.length).putShort((short) strings.size());
            strings.write(s);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.array());
        strings.writeTo(out);
        return out.toByteArray();
    }

    /** An sfnt file of the tables, sorted by tag, each padded to 4 bytes. */
    private static byte[] writeFont(int version, Map<String, byte[]> tables) {
        int count = tables.size();
        int size = 12 + 16 * count;
        for (byte[] table : tables.values()) {
            // Each table is padded to a multiple of 4 bytes; a length of 5 takes 8.
            size += (table.length + 3) & ~3;
        }
        ByteBuffer out = ByteBuffer.allocate(size);
        // searchRange, entrySelector and rangeShift of the sfnt header. With 10 tables these are
        // 128, 3 and 32.
        int power = Integer.highestOneBit(count);
        out.putInt(version).putShort((short) count).putShort((short) (16 * power))
                .putShort((short) Integer.numberOfTrailingZeros(power)).putShort((short) (16 * (count - power)));
        int offset = 12 + 16 * count;
        for (Map.Entry<String, byte[]> entry : tables.entrySet()) {
            byte[] table = entry.getValue();
            ByteBuffer padded = ByteBuffer.allocate((table.length + 3) & ~3);
            padded.put(table);
            // The checksum is the sum of the padded table as big-endian 32-bit words. int overflow
            // wraps, which keeps the sum modulo 2^32.
            int sum = 0;
            for (int i = 0; i < padded.capacity(); i += 4) {
                sum += padded.getInt(i);
            }
            out.put(entry.getKey().getBytes(StandardCharsets.ISO_8859_1)).putInt(sum).putInt(offset).putInt(table.length);
            // The table bytes go to their data offset, then the position returns to write the next
            // directory record.
            int record = out.position();
            out.position(offset);
            out.put(padded.array());
            out.position(record);
            offset += padded.capacity();
        }
        return out.array();
    }
}
