package com.sun.pdfview.font.ttf.cmap;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * A format 4 cmap subtable built from segments of consecutive codes.
 */
public class CMapFormat4 {

    private final short language;

    /** startCode and idDelta of each segment by its end code. */
    private final Map<Integer, short[]> segments = new TreeMap<Integer, short[]>();

    public CMapFormat4(short language) {
        this.language = language;
    }

    /** Maps startCode..endCode to code + idDelta. */
    public void addSegment(short startCode, short endCode, short idDelta) {
        // Keyed by end code as unsigned, so segments come out in ascending order and a second
        // segment with the same end code replaces the first.
        segments.put(endCode & 0xFFFF, new short[] { startCode, idDelta });
    }

    /**
     * The subtable: segments sorted by end code, every idRangeOffset 0. The caller adds the
     * final segment ending at 0xFFFF.
     */
    public byte[] getData() {
        int segCount = segments.size();
        int entrySelector = 31 - Integer.numberOfLeadingZeros(segCount);
        // searchRange is twice the largest power of 2 not above segCount; 5 segments give
        // entrySelector 2, searchRange 8 and rangeShift 2.
        int searchRange = 2 << entrySelector;
        // 14-byte header, 2-byte reservedPad and four arrays of 2 bytes per segment.
        int length = 16 + 8 * segCount;
        ByteBuffer buf = ByteBuffer.allocate(length);
        buf.putShort((short) 4);
        buf.putShort((short) length);
        buf.putShort(language);
        buf.putShort((short) (2 * segCount));
        buf.putShort((short) searchRange);
        buf.putShort((short) entrySelector);
        buf.putShort((short) (2 * segCount - searchRange));
        for (int endCode : segments.keySet()) {
            buf.putShort((short) endCode);
        }
        buf.putShort((short) 0); // reservedPad
        for (short[] s : segments.values()) {
            buf.putShort(s[0]);
        }
        for (short[] s : segments.values()) {
            buf.putShort(s[1]);
        }
        for (int i = 0; i < segCount; i++) {
            buf.putShort((short) 0); // idRangeOffset
        }
        return buf.array();
    }
}
