package com.sun.pdfview.font;

import com.sun.pdfview.font.cidcff.FontDict;
import com.sun.pdfview.font.cidcff.FontDictSelector;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A CFF font program (Adobe Technical Note 5176) with Type 2 charstrings (Technical Note 5177)
 * read into glyph outlines, as a PDF /FontFile3 stream of /Subtype /Type1C or /CIDFontType0C
 * embeds it. An OpenType file is read through its 'CFF ' table.
 * <p>
 * The first font of the font set is read: its Top DICT, charset, encoding, Private DICT with the
 * local Subrs, the global Subrs and the CharStrings. A name-keyed font gives glyphs by name
 * ({@link #getOutline(String)}) and by code through its own encoding
 * ({@link #getOutlineForCode(int)}). A CID-keyed font (a Top DICT with ROS) has no names and no
 * encoding: its charset maps glyph ids to CIDs, and {@link #getOutlineForCID(int)} gives a glyph
 * by CID, drawn with the Private DICT of its font dictionary (FDArray and FDSelect). See
 * {@link FontProgram} for the units.
 */
public class CFFFontProgram extends FontProgram {

    /** Deepest nesting of subroutine calls (and endchar components) that is followed. */
    private static final int MAX_DEPTH = 10;

    /**
     * One-byte DICT operator codes of the Top and Private DICTs.
     */
    private static final int CHARSET = 15;
    private static final int ENCODING = 16;
    private static final int CHARSTRINGS = 17;
    private static final int PRIVATE = 18;
    private static final int SUBRS = 19;
    private static final int DEFAULT_WIDTH_X = 20;
    private static final int NOMINAL_WIDTH_X = 21;
    /** Escaped DICT operators are keyed 1200 + their second byte. */
    private static final int FONT_MATRIX = 1207;
    /**
     * A Top DICT with ROS makes the font CID-keyed.
     */
    private static final int ROS = 1230;
    private static final int FD_ARRAY = 1236;
    private static final int FD_SELECT = 1237;

    /** The bare CFF data. */
    private final byte[] data;
    private String fontName;
    private boolean cidKeyed;
    private Index strings;
    private Index charStrings;
    private Index globalSubrs;
    /**
     * Added to a callgsubr operand to get the subroutine index.
     */
    private int globalBias;
    /** The Private DICT of each font dictionary; a name-keyed font has one. */
    private PrivateData[] privates;
    /** The font dictionary of each glyph id; null for a name-keyed font. */
    private FontDictSelector fdSelect;
    /** The SID (name-keyed) or CID (CID-keyed) of each glyph id. */
    private int[] charset;
    /**
     * When names or CIDs repeat, the later glyph id replaces the earlier one.
     */
    private final Map<String, Integer> gidByName = new HashMap<String, Integer>();
    private final Map<Integer, Integer> gidByCID = new HashMap<Integer, Integer>();
    /** The glyph name of each code; null for a CID-keyed font. */
    private String[] encoding;

    /**
     * What a Private DICT gives the charstrings of its font dictionary: the location of the local
     * Subrs and their bias (kept in a {@link FontDict}), the widths and the font matrix.
     */
    private static final class PrivateData {
        final FontDict dict = new FontDict();
        double defaultWidthX;
        double nominalWidthX;
        double[] matrix;
    }

    /**
     * Reads a CFF font program.
     *
     * @param program the decoded bytes of the /FontFile3 stream: a bare CFF font set or an
     * OpenType file with a 'CFF ' table
     * @throws IOException when the data is not a CFF font or its tables cannot be read
     */
    public CFFFontProgram(byte[] program) throws IOException {
        try {
            // Short or damaged data fails with index exceptions, which are rethrown below as
            // IOException.
            data = cffTable(program);
            parse();
        } catch (RuntimeException e) {
            throw new IOException("Damaged CFF font program: " + e, e);
        }
    }

    @Override
    public String getFontName() {
        return fontName;
    }

    @Override
    public String getGlyphName(int code) {
        // Codes outside 0..255 give null.
        return encoding == null || code < 0 || code > 255 ? null : encoding[code];
    }

    @Override
    public boolean isCIDKeyed() {
        return cidKeyed;
    }

    /** For a CID-keyed font without a glyph name the code is a CID. */
    @Override
    public GeneralPath getOutline(char code, String glyphName) {
        return isCIDKeyed() && glyphName == null ? getOutlineForCID(code) : super.getOutline(code, glyphName);
    }

    @Override
    public float getWidth(char code, String glyphName) {
        return isCIDKeyed() && glyphName == null ? getWidthForCID(code) : super.getWidth(code, glyphName);
    }

    /**
     * The outline of the glyph of a CID. In a CID-keyed font the charset maps the CID to a glyph
     * id; in a name-keyed font the CID is the glyph id.
     *
     * @return the outline in text space per unit of font size, or null when the font has no glyph
     * for the CID or its charstring is damaged
     */
    public GeneralPath getOutlineForCID(int cid) {
        Glyph glyph = glyphForCID(cid);
        return glyph == null ? null : glyph.outline;
    }

    /**
     * The advance width of the glyph of a CID, chosen as by {@link #getOutlineForCID(int)}.
     *
     * @return the width per unit of font size, or 0 when there is no such glyph
     */
    public float getWidthForCID(int cid) {
        Glyph glyph = glyphForCID(cid);
        return glyph == null ? 0 : glyph.width;
    }

    @Override
    Glyph readGlyph(String glyphName) throws IOException {
        Integer gid = gidByName.get(glyphName);
        return gid == null ? null : readGlyph(gid);
    }

    private Glyph glyphForCID(int cid) {
        // In a name-keyed font the CID is used directly as the glyph id.
        Integer gid = cidKeyed ? gidByCID.get(cid) : Integer.valueOf(cid);
        return gid == null ? null : read(() -> readGlyph(gid), "CID " + cid);
    }

    private Glyph readGlyph(int gid) throws IOException {
        if (gid < 0 || gid >= charStrings.count) {
            return null;
        }
        // Without FDSelect there is only the single Private DICT at index 0.
        PrivateData priv = privates[fdSelect == null ? 0 : fdSelect.getFontDictId(gid)];
        Interpreter interpreter = new Interpreter(priv);
        interpreter.run(charStrings.start(gid), charStrings.end(gid), 0);
        // Closes the last subpath, also when the charstring ends without endchar.
        interpreter.out.close();
        return new Glyph(interpreter.out.path, interpreter.width, 0, priv.matrix);
    }

    /** Gives the bare CFF data of a program, taking the 'CFF ' table of an OpenType file. */
    private static byte[] cffTable(byte[] program) throws IOException {
        // The sfnt version tags "OTTO", "true" and 0x00010000 mark an OpenType or TrueType
        // wrapper. Any other data is taken as bare CFF. Data shorter than 4 bytes throws.
        String tag = new String(program, 0, 4, StandardCharsets.ISO_8859_1);
        if (!tag.equals("OTTO") && !tag.equals("true") && !tag.equals("\0\1\0\0")) {
            return program;
        }
        // numTables is at offset 4. The 16-byte table records start at 12, each holding a tag, a
        // checksum, an offset at +8 and a length at +12.
        int numTables = (program[4] & 0xff) << 8 | (program[5] & 0xff);
        for (int i = 0; i < numTables; i++) {
            int record = 12 + 16 * i;
            if (new String(program, record, 4, StandardCharsets.ISO_8859_1).equals("CFF ")) {
                int offset = int32(program, record + 8);
                return Arrays.copyOfRange(program, offset, offset + int32(program, record + 12));
            }
        }
        throw new IOException("OpenType font without a CFF table");
    }

    private void parse() throws IOException {
        // Header byte 2 is the header size, where the Name INDEX starts. The Top DICT, String and
        // Global Subr INDEXes follow it in this order.
        Index names = new Index(card8(2));
        Index topDicts = new Index(names.end);
        strings = new Index(topDicts.end);
        globalSubrs = new Index(strings.end);
        globalBias = bias(globalSubrs.count);
        if (names.count == 0 || topDicts.count == 0) {
            throw new IOException("CFF font set without a font");
        }
        // Only the first font of the set is read.
        fontName = text(names.start(0), names.end(0));

        Map<Integer, double[]> top = readDict(topDicts.start(0), topDicts.end(0));
        double[] topMatrix = top.get(FONT_MATRIX);
        double[] fontMatrix = topMatrix == null ? DEFAULT_MATRIX : topMatrix;
        cidKeyed = top.containsKey(ROS);
        if (!top.containsKey(CHARSTRINGS)) {
            throw new IOException("CFF font without CharStrings");
        }
        // DICT offsets count from the start of the CFF data.
        charStrings = new Index(integer(top, CHARSTRINGS, 0));
        int nGlyphs = charStrings.count;

        if (cidKeyed) {
            Index fdArray = new Index(integer(top, FD_ARRAY, 0));
            privates = new PrivateData[fdArray.count];
            for (int i = 0; i < fdArray.count; i++) {
                Map<Integer, double[]> fd = readDict(fdArray.start(i), fdArray.end(i));
                double[] matrix = fd.get(FONT_MATRIX);
                // A font dictionary without a matrix takes the Top DICT matrix, or the default
                // one. With both present, the font dictionary's matrix is applied first.
                if (matrix == null) {
                    matrix = fontMatrix;
                } else if (topMatrix != null) {
                    matrix = concatenate(matrix, topMatrix);
                }
                privates[i] = readPrivate(fd.get(PRIVATE), matrix);
            }
            readFDSelect(integer(top, FD_SELECT, 0), nGlyphs);
        } else {
            // A missing Private operand gives an empty Private DICT: widths 0 and no local Subrs.
            privates = new PrivateData[] {readPrivate(top.get(PRIVATE), fontMatrix)};
        }

        readCharset(integer(top, CHARSET, 0), nGlyphs);
        for (int gid = 0; gid < nGlyphs; gid++) {
            if (cidKeyed) {
                gidByCID.put(charset[gid], gid);
            } else {
                gidByName.put(string(charset[gid]), gid);
            }
        }
        if (!cidKeyed) {
            // The encoding is read after the charset, because its codes are mapped to names
            // through the charset.
            readEncoding(integer(top, ENCODING, 0), nGlyphs);
        }
    }

    /** Reads a Private DICT from its [size, offset] operands (none: an empty dictionary). */
    private PrivateData readPrivate(double[] sizeAndOffset, double[] matrix) {
        PrivateData priv = new PrivateData();
        priv.matrix = matrix;
        if (sizeAndOffset != null && sizeAndOffset.length >= 2) {
            // The Private operator takes the size first and then the offset.
            int size = (int) sizeAndOffset[0];
            int offset = (int) sizeAndOffset[1];
            priv.dict.setSizeOfPrivateDict(size);
            priv.dict.setLocationOfPrivateDict(offset);
            Map<Integer, double[]> dict = readDict(offset, offset + size);
            priv.defaultWidthX = number(dict, DEFAULT_WIDTH_X, 0);
            priv.nominalWidthX = number(dict, NOMINAL_WIDTH_X, 0);
            if (dict.containsKey(SUBRS)) {
                // The Subrs offset counts from the start of the Private DICT.
                int subrs = offset + integer(dict, SUBRS, 0);
                priv.dict.setSubrOffset(subrs);
                priv.dict.setSubrBias(new Index(subrs).count);
            }
        }
        return priv;
    }

    /** Reads FDSelect format 0 or 3 into {@link #fdSelect}. */
    private void readFDSelect(int offset, int nGlyphs) throws IOException {
        fdSelect = new FontDictSelector(nGlyphs);
        int format = card8(offset);
        if (format == 0) {
            for (int gid = 0; gid < nGlyphs; gid++) {
                // Format 0 has one font dictionary byte per glyph.
                fdSelect.setFontDict(gid, card8(offset + 1 + gid));
            }
        } else if (format == 3) {
            // Each 3-byte range holds a first glyph id and a font dictionary byte. A range reaches
            // up to the first glyph id of the next range, or of the sentinel after the last range.
            // For example, ranges 0 and 5 with sentinel 9 give glyphs 0..4 and 5..8.
            int nRanges = card16(offset + 1);
            for (int i = 0, pos = offset + 3; i < nRanges; i++, pos += 3) {
                int first = card16(pos);
                int next = Math.min(card16(pos + 3), nGlyphs);
                fdSelect.setFontDict(first, next, card8(pos + 2));
            }
        } else {
            throw new IOException("FDSelect format " + format);
        }
    }

    /**
     * Reads the charset: the predefined ISOAdobe (offset 0, also taken as glyph id = CID), Expert
     * (1) and ExpertSubset (2) charsets, or formats 0, 1 and 2.
     */
    private void readCharset(int offset, int nGlyphs) throws IOException {
        charset = new int[nGlyphs];
        if (offset == 0) {
            for (int gid = 0; gid < nGlyphs; gid++) {
                // Offset 0 also serves CID-keyed fonts as glyph id = CID.
                charset[gid] = gid;
            }
        } else if (offset <= 2) {
            int[] sids = offset == 1
                    ? CFFStandardStrings.EXPERT_CHARSET : CFFStandardStrings.EXPERT_SUBSET_CHARSET;
            // Glyphs past the end of a predefined charset keep SID 0.
            System.arraycopy(sids, 0, charset, 0, Math.min(nGlyphs, sids.length));
        } else {
            int format = card8(offset);
            int pos = offset + 1;
            // Glyph 0 is .notdef and is not stored, so charset[0] stays 0.
            int gid = 1;
            if (format == 0) {
                for (; gid < nGlyphs; gid++, pos += 2) {
                    charset[gid] = card16(pos);
                }
            } else if (format == 1 || format == 2) {
                while (gid < nGlyphs) {
                    int first = card16(pos);
                    // A range covers first..first+nLeft. For example, first 100 with nLeft 2 gives
                    // SIDs 100, 101 and 102. nLeft is one byte in format 1 and two bytes in format
                    // 2.
                    int nLeft = format == 1 ? card8(pos + 2) : card16(pos + 2);
                    pos += format == 1 ? 3 : 4;
                    for (int i = 0; i <= nLeft && gid < nGlyphs; i++) {
                        charset[gid++] = first + i;
                    }
                }
            } else {
                throw new IOException("charset format " + format);
            }
        }
    }

    /**
     * Reads the encoding: the predefined Standard (offset 0) and Expert (1) encodings, or formats 0
     * and 1 with their supplements.
     */
    private void readEncoding(int offset, int nGlyphs) throws IOException {
        encoding = new String[256];
        if (offset <= 1) {
            int[] sids = offset == 0
                    ? FontSupport.STANDARD_ENCODING : CFFStandardStrings.EXPERT_ENCODING;
            for (int code = 0; code < 256; code++) {
                // SID 0 marks a code with no glyph.
                encoding[code] = sids[code] == 0 ? null : string(sids[code]);
            }
            return;
        }
        int format = card8(offset);
        int pos = offset + 1;
        // The high bit of the format flags supplements, so only the low 7 bits choose the format.
        if ((format & 0x7f) == 0) {
            int nCodes = card8(pos++);
            // Codes are listed for glyphs 1..nCodes. Codes past the font's glyphs are skipped, but
            // they are still read over.
            for (int gid = 1; gid <= nCodes; gid++, pos++) {
                if (gid < nGlyphs) {
                    encoding[card8(pos)] = string(charset[gid]);
                }
            }
        } else if ((format & 0x7f) == 1) {
            int nRanges = card8(pos++);
            for (int i = 0, gid = 1; i < nRanges; i++, pos += 2) {
                int first = card8(pos);
                int nLeft = card8(pos + 1);
                // Glyph ids run on across ranges.
                for (int code = first; code <= first + nLeft && code < 256; code++, gid++) {
                    if (gid < nGlyphs) {
                        encoding[code] = string(charset[gid]);
                    }
                }
            }
        } else {
            throw new IOException("encoding format " + format);
        }
        // Each supplement is a code byte and a two-byte SID. It replaces whatever name the code
        // had.
        if ((format & 0x80) != 0) {
            int nSups = card8(pos++);
            for (int i = 0; i < nSups; i++, pos += 3) {
                encoding[card8(pos)] = string(card16(pos + 1));
            }
        }
    }

    /** The string of a SID: a standard string or one of the String INDEX. */
    private String string(int sid) {
        // SIDs below COUNT are standard strings, and the String INDEX starts at COUNT. A SID past
        // that INDEX gives null.
        if (sid < CFFStandardStrings.COUNT) {
            return CFFStandardStrings.getName(sid);
        }
        int i = sid - CFFStandardStrings.COUNT;
        if (i >= strings.count) {
            return null;
        }
        return text(strings.start(i), strings.end(i));
    }

    private String text(int start, int end) {
        // ISO-8859-1 maps each byte to one char.
        return new String(data, start, end - start, StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads a DICT into its operands by operator; escaped operators are keyed 1200 + their second
     * byte.
     */
    private Map<Integer, double[]> readDict(int start, int end) {
        Map<Integer, double[]> dict = new HashMap<Integer, double[]>();
        // CFF allows at most 48 DICT operands. Operands beyond that are dropped.
        double[] operands = new double[48];
        int n = 0;
        int pos = start;
        while (pos < end) {
            int b0 = card8(pos++);
            double value;
            // Bytes 0..21 are operators, and 12 escapes to a second byte. The operator takes the
            // operands collected before it. A repeated operator replaces the earlier one.
            if (b0 <= 21) {
                int op = b0 == 12 ? 1200 + card8(pos++) : b0;
                double[] values = new double[n];
                System.arraycopy(operands, 0, values, 0, n);
                dict.put(op, values);
                n = 0;
                continue;
            } else if (b0 == 28) {
                // Byte 28 is followed by a signed 16-bit value, hence the cast to short.
                value = (short) card16(pos);
                pos += 2;
            } else if (b0 == 29) {
                value = int32(data, pos);
                pos += 4;
            } else if (b0 == 30) {
                // Byte 30 starts a real number in nibbles, ended by nibble f. For example, bytes
                // 0x2a 0x5f read "2.5".
                StringBuilder real = new StringBuilder();
                boolean done = false;
                while (!done) {
                    int b = card8(pos++);
                    for (int nibble : new int[] {b >> 4, b & 0xf}) {
                        if (nibble == 0xf || done) {
                            done = true;
                        } else {
                            real.append(nibble <= 9 ? String.valueOf(nibble)
                                    : nibble == 0xa ? "." : nibble == 0xb ? "E" : nibble == 0xc ? "E-" : "-");
                        }
                    }
                }
                value = Double.parseDouble(real.toString());
            } else if (b0 >= 32 && b0 <= 254) {
                // Bytes 32..246 are one-byte integers. Bytes 247..254 take one more byte.
                value = smallInteger(b0, b0 > 246 ? card8(pos++) : 0);
            } else {
                // Bytes 22..27, 31 and 255 are reserved and skipped.
                continue; // reserved
            }
            if (n < operands.length) {
                operands[n++] = value;
            }
        }
        return dict;
    }

    private static double number(Map<Integer, double[]> dict, int op, double fallback) {
        double[] values = dict.get(op);
        // The last operand is used, so for Private this is the offset. A missing or empty entry
        // gives the fallback.
        return values == null || values.length == 0 ? fallback : values[values.length - 1];
    }

    private static int integer(Map<Integer, double[]> dict, int op, int fallback) {
        return (int) number(dict, op, fallback);
    }

    /** The product of two font matrices: first applies {@code inner}, then {@code outer}. */
    private static double[] concatenate(double[] inner, double[] outer) {
        // For example, inner [0.001 0 0 0.001 0 0] and outer [2 0 0 2 10 0] give [0.002 0 0 0.002
        // 10 0].
        return new double[] {
            inner[0] * outer[0] + inner[1] * outer[2],
            inner[0] * outer[1] + inner[1] * outer[3],
            inner[2] * outer[0] + inner[3] * outer[2],
            inner[2] * outer[1] + inner[3] * outer[3],
            inner[4] * outer[0] + inner[5] * outer[2] + outer[4],
            inner[4] * outer[1] + inner[5] * outer[3] + outer[5]};
    }

    /** The bias added to a subroutine number: 107, 1131 or 32768 by the number of subroutines. */
    private static int bias(int count) {
        // For example, 1239 subroutines give a bias of 107 and 1240 give 1131. With bias 107,
        // operand -107 calls subroutine 0.
        return count < 1240 ? 107 : count < 33900 ? 1131 : 32768;
    }

    private int card8(int pos) {
        // Reads an unsigned byte. A position outside the data throws.
        return data[pos] & 0xff;
    }

    private int card16(int pos) {
        return (data[pos] & 0xff) << 8 | (data[pos + 1] & 0xff);
    }

    /** An INDEX: a count, then count + 1 offsets, then the data of the entries. */
    private final class Index {
        final int count;
        private final int offSize;
        private final int offsets;
        private final int dataBase;
        /** The position just after the INDEX. */
        final int end;

        Index(int pos) {
            count = card16(pos);
            // An empty INDEX is only its two-byte count, with no offSize and no offsets.
            if (count == 0) {
                offSize = 0;
                offsets = 0;
                dataBase = 0;
                end = pos + 2;
            } else {
                offSize = card8(pos + 2);
                offsets = pos + 3;
                // Offsets start at 1, hence the -1. For example, count 2 with offSize 1 at
                // position 0 puts the offsets at 3..5 and dataBase at 5, so offset 1 is byte 6.
                dataBase = offsets + (count + 1) * offSize - 1;
                // The last offset marks the end of the data.
                end = dataBase + offset(count);
            }
        }

        private int offset(int i) {
            int value = 0;
            for (int k = 0; k < offSize; k++) {
                // Offsets are big-endian, offSize bytes each.
                value = value << 8 | card8(offsets + i * offSize + k);
            }
            return value;
        }

        /** The position of entry i. */
        int start(int i) {
            return dataBase + offset(i);
        }

        /** The position just after entry i. */
        int end(int i) {
            return dataBase + offset(i + 1);
        }
    }

    /**
     * Interprets Type 2 charstrings into a path, with the widths and local Subrs of one Private
     * DICT. Hints are skipped, but stems are counted so that hintmask and cntrmask skip their mask
     * bytes.
     */
    private final class Interpreter extends OperandStack {
        final PathBuilder out = new PathBuilder();
        private final PrivateData priv;
        /**
         * put and get use these 32 slots. An index outside them throws.
         */
        private final double[] transientArray = new double[32];
        private int stems;
        private boolean widthRead;
        double width;
        /**
         * Once set by endchar, every nesting level of run stops.
         */
        private boolean ended;

        Interpreter(PrivateData priv) {
            this.priv = priv;
            this.width = priv.defaultWidthX;
        }

        /**
         * depth counts subroutine and component nesting, and grows by one per call.
         */
        void run(int start, int end, int depth) throws IOException {
            if (depth > MAX_DEPTH) {
                throw new IOException("subroutines nested too deep");
            }
            int i = start;
            while (i < end && !ended) {
                int b0 = card8(i++);
                if (b0 >= 32 && b0 <= 254) {
                    push(smallInteger(b0, b0 > 246 ? card8(i++) : 0));
                    continue;
                } else if (b0 == 28) {
                    push((short) card16(i));
                    i += 2;
                    continue;
                } else if (b0 == 255) {
                    // Byte 255 is a 16.16 fixed value. For example, 0x00018000 gives 1.5.
                    push(int32(data, i) / 65536.0);
                    i += 4;
                    continue;
                }
                switch (b0) {
                case 1: // hstem
                case 3: // vstem
                case 18: // hstemhm
                case 23: // vstemhm
                    // Stem hints take pairs, so an odd count means a leading width.
                    readWidth(sp % 2 == 1);
                    stems += sp / 2;
                    break;
                case 19: // hintmask
                case 20: // cntrmask
                    readWidth(sp % 2 == 1);
                    stems += sp / 2;
                    // Operands left before a mask count as vstems. The mask has one bit per stem,
                    // rounded up to bytes: 9 stems give 2 bytes.
                    i += (stems + 7) / 8;
                    break;
                case 21: // rmoveto
                    // rmoveto takes two operands and hmoveto and vmoveto take one, so an extra
                    // operand is the width.
                    readWidth(sp > 2);
                    out.moveBy(arg(0), arg(1));
                    break;
                case 22: // hmoveto
                    readWidth(sp > 1);
                    out.moveBy(arg(0), 0);
                    break;
                case 4: // vmoveto
                    readWidth(sp > 1);
                    out.moveBy(0, arg(0));
                    break;
                case 5: // rlineto
                    for (int j = 0; j + 1 < sp; j += 2) {
                        out.lineBy(stack[j], stack[j + 1]);
                    }
                    break;
                case 6: // hlineto
                case 7: // vlineto
                    for (int j = 0; j < sp; j++) {
                        // hlineto starts horizontal and vlineto starts vertical, and then the two
                        // directions alternate.
                        if ((j % 2 == 0) == (b0 == 6)) {
                            out.lineBy(stack[j], 0);
                        } else {
                            out.lineBy(0, stack[j]);
                        }
                    }
                    break;
                case 8: // rrcurveto
                    curves(0, sp);
                    break;
                case 24: { // rcurveline
                    // The curves take all but the last two operands, which draw the closing line.
                    int j = curves(0, sp - 2);
                    out.lineBy(arg(j), arg(j + 1));
                    break;
                }
                case 25: { // rlinecurve
                    int j = 0;
                    // Lines are drawn until six operands remain for the final curve.
                    for (; j + 1 < sp - 6; j += 2) {
                        out.lineBy(stack[j], stack[j + 1]);
                    }
                    curves(j, sp);
                    break;
                }
                case 26: { // vvcurveto
                    // With an odd count, the first operand is an extra offset for the first curve
                    // only.
                    int j = sp % 2;
                    double dx1 = j == 1 ? stack[0] : 0;
                    for (; j + 3 < sp; j += 4, dx1 = 0) {
                        out.curveBy(dx1, stack[j], stack[j + 1], stack[j + 2], 0, stack[j + 3]);
                    }
                    break;
                }
                case 27: { // hhcurveto
                    int j = sp % 2;
                    double dy1 = j == 1 ? stack[0] : 0;
                    for (; j + 3 < sp; j += 4, dy1 = 0) {
                        out.curveBy(stack[j], dy1, stack[j + 1], stack[j + 2], stack[j + 3], 0);
                    }
                    break;
                }
                case 30: // vhcurveto
                case 31: { // hvcurveto
                    boolean horizontal = b0 == 31;
                    for (int j = 0; j + 3 < sp; j += 4, horizontal = !horizontal) {
                        // A fifth operand left at the end belongs to the last curve only.
                        double last = sp - j == 5 ? stack[j + 4] : 0;
                        if (horizontal) {
                            out.curveBy(stack[j], 0, stack[j + 1], stack[j + 2], last, stack[j + 3]);
                        } else {
                            out.curveBy(0, stack[j], stack[j + 1], stack[j + 2], stack[j + 3], last);
                        }
                    }
                    break;
                }
                case 10: { // callsubr
                    FontDict dict = priv.dict;
                    // A subroutine offset of 0 means the Private DICT has no local Subrs.
                    if (dict.getSubrOffset() == 0) {
                        throw new IOException("callsubr without local Subrs");
                    }
                    callSubr(new Index(dict.getSubrOffset()), dict.getSubrIndex((int) pop()), depth);
                    // continue skips clearing the stack, because subroutines share the operand
                    // stack with their caller.
                    continue;
                }
                case 29: // callgsubr
                    callSubr(globalSubrs, (int) pop() + globalBias, depth);
                    continue;
                case 11: // return
                    // Ends only this level of run. The caller goes on after its call.
                    return;
                case 14: // endchar
                    // endchar takes 0 or 4 operands, so 1 or 5 include a width.
                    readWidth(sp == 1 || sp == 5);
                    out.close();
                    // Four operands give an accented char built from two glyphs.
                    if (sp >= 4) {
                        accented(stack[0], stack[1], (int) stack[2], (int) stack[3], depth);
                    }
                    ended = true;
                    break;
                case 12:
                    // Arithmetic results stay on the stack. The other escaped operators clear it.
                    if (escape(card8(i++))) {
                        continue;
                    }
                    break;
                default: // reserved
                    break;
                }
                // Every other operator clears the stack.
                sp = 0;
            }
        }

        /**
         * Runs an escaped operator.
         *
         * @return true when the operator leaves its result on the stack (the arithmetic ones)
         */
        private boolean escape(int op) throws IOException {
            double a;
            double b;
            switch (op) {
            case 3: // and
                b = pop();
                a = pop();
                push(a != 0 && b != 0 ? 1 : 0);
                return true;
            case 4: // or
                b = pop();
                a = pop();
                push(a != 0 || b != 0 ? 1 : 0);
                return true;
            case 5: // not
                push(pop() == 0 ? 1 : 0);
                return true;
            case 9: // abs
                push(Math.abs(pop()));
                return true;
            case 10: // add
                push(pop() + pop());
                return true;
            case 11: // sub
                b = pop();
                push(pop() - b);
                return true;
            case 12: // div
                b = pop();
                push(pop() / b);
                return true;
            case 14: // neg
                push(-pop());
                return true;
            case 15: // eq
                push(pop() == pop() ? 1 : 0);
                return true;
            case 18: // drop
                pop();
                return true;
            case 20: { // put
                int index = (int) pop();
                transientArray[index] = pop();
                return true;
            }
            case 21: // get
                push(transientArray[(int) pop()]);
                return true;
            case 22: { // ifelse
                double v2 = pop();
                double v1 = pop();
                double s2 = pop();
                double s1 = pop();
                // Gives s1 when v1 <= v2, and s2 otherwise.
                push(v1 <= v2 ? s1 : s2);
                return true;
            }
            case 23: // random
                // Gives a value in (0, 1], never 0.
                push(1 - Math.random());
                return true;
            case 24: // mul
                push(pop() * pop());
                return true;
            case 26: // sqrt
                push(Math.sqrt(pop()));
                return true;
            case 27: // dup
                a = pop();
                push(a);
                push(a);
                return true;
            case 28: // exch
                b = pop();
                a = pop();
                push(b);
                push(a);
                return true;
            case 29: { // index
                // A negative index counts as 0.
                int index = Math.max(0, (int) pop());
                push(arg(sp - 1 - index));
                return true;
            }
            case 30: { // roll
                int shift = (int) pop();
                int n = (int) pop();
                if (n > 0 && n <= sp) {
                    double[] part = new double[n];
                    for (int k = 0; k < n; k++) {
                        // A positive shift moves values toward the top. For example, a b c with n
                        // 3 and shift 1 gives c a b. An n outside 1..sp leaves the stack
                        // unchanged.
                        part[Math.floorMod(k + shift, n)] = stack[sp - n + k];
                    }
                    System.arraycopy(part, 0, stack, sp - n, n);
                }
                return true;
            }
            case 34: // hflex
                out.curveBy(arg(0), 0, arg(1), arg(2), arg(3), 0);
                // The second curve returns to the starting y by undoing dy2.
                out.curveBy(arg(4), 0, arg(5), -arg(2), arg(6), 0);
                return false;
            case 35: // flex
                out.curveBy(arg(0), arg(1), arg(2), arg(3), arg(4), arg(5));
                out.curveBy(arg(6), arg(7), arg(8), arg(9), arg(10), arg(11));
                return false;
            case 36: // hflex1
                out.curveBy(arg(0), arg(1), arg(2), arg(3), arg(4), 0);
                // The last dy brings the end back to the starting y.
                out.curveBy(arg(5), 0, arg(6), arg(7), arg(8), -(arg(1) + arg(3) + arg(7)));
                return false;
            case 37: { // flex1
                double dx = arg(0) + arg(2) + arg(4) + arg(6) + arg(8);
                double dy = arg(1) + arg(3) + arg(5) + arg(7) + arg(9);
                // The last point moves along the larger axis of the total offset. The other
                // coordinate returns to the start.
                boolean horizontal = Math.abs(dx) > Math.abs(dy);
                out.curveBy(arg(0), arg(1), arg(2), arg(3), arg(4), arg(5));
                out.curveBy(arg(6), arg(7), arg(8), arg(9),
                        horizontal ? arg(10) : -dx, horizontal ? -dy : arg(10));
                return false;
            }
            default: // dotsection and reserved codes
                // These operators clear the stack.
                return false;
            }
        }

        /** Draws curves of six arguments each from stack index j up to end; gives the index after them. */
        private int curves(int j, int end) {
            for (; j + 5 < end; j += 6) {
                out.curveBy(stack[j], stack[j + 1], stack[j + 2], stack[j + 3], stack[j + 4], stack[j + 5]);
            }
            return j;
        }

        private void callSubr(Index subrs, int index, int depth) throws IOException {
            if (index < 0 || index >= subrs.count) {
                throw new IOException("no subroutine " + index);
            }
            run(subrs.start(index), subrs.end(index), depth + 1);
        }

        /**
         * The first stack-clearing operator may take one argument more than it needs: the width,
         * relative to nominalWidthX; without it the glyph has defaultWidthX.
         */
        private void readWidth(boolean present) {
            if (!widthRead) {
                widthRead = true;
                if (present) {
                    // For example, nominalWidthX 500 and a first operand of 12 give a width of
                    // 512. The other operands move down by one.
                    width = priv.nominalWidthX + stack[0];
                    System.arraycopy(stack, 1, stack, 0, --sp);
                }
            }
        }

        /**
         * Draws the accented character of endchar's four-argument form: the StandardEncoding codes
         * of a base character, drawn at the origin, and of an accent, moved by (adx, ady).
         */
        private void accented(double adx, double ady, int bchar, int achar, int depth) throws IOException {
            for (int k = 0; k < 2; k++) {
                // A base or accent name with no glyph in the font throws.
                String name = CFFStandardStrings.getStandardEncodingName(k == 0 ? bchar : achar);
                Integer gid = gidByName.get(name);
                if (gid == null) {
                    throw new IOException("endchar without glyph " + name);
                }
                // Each component has its own interpreter, so its width and its endchar leave this
                // glyph's width and state untouched.
                Interpreter part = new Interpreter(priv);
                part.run(charStrings.start(gid), charStrings.end(gid), depth + 1);
                part.out.close();
                if (k == 1) {
                    // Only the accent is moved. The base stays at the origin.
                    part.out.path.transform(AffineTransform.getTranslateInstance(adx, ady));
                }
                // The component is appended without being connected to the current subpath.
                out.path.append(part.out.path, false);
            }
        }
    }
}
