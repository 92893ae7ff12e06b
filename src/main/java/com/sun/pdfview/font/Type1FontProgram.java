package com.sun.pdfview.font;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A Type 1 font program (Adobe Type 1 Font Format) read into glyph outlines, as a PDF /FontFile
 * stream embeds it.
 * <p>
 * The program is the decoded stream with its /Length1 (bytes of the cleartext part, which ends
 * after {@code eexec}) and /Length2 (bytes of the encrypted part). A PFB file (segments with
 * 0x80 headers) is read too, and when Length1 is missing or wrong the encrypted part is found
 * after {@code eexec}; it may be binary or hexadecimal. The cleartext part gives /FontName,
 * /FontMatrix and /Encoding (StandardEncoding or a built-in array); the private part gives
 * /lenIV, /Subrs and /CharStrings.
 * <p>
 * Glyphs are taken by name ({@link #getOutline(String)}) or by code through the built-in
 * encoding ({@link #getOutlineForCode(int)}); see {@link FontProgram} for the units.
 */
public class Type1FontProgram extends FontProgram {

    /** Key of the eexec encryption of the private part. */
    private static final int EEXEC_KEY = 55665;
    /** Key of the encryption of each charstring. */
    private static final int CHARSTRING_KEY = 4330;
    /** Deepest nesting of subroutine calls (and seac components) that is followed. */
    private static final int MAX_DEPTH = 10;

    private String fontName;
    private double[] fontMatrix = DEFAULT_MATRIX;
    /** The built-in encoding, by code; null when the font uses StandardEncoding. */
    private String[] encoding;
    /** The subroutines, decrypted; an entry the font leaves out is null. */
    private byte[][] subrs = new byte[0][];
    /** The charstrings by glyph name, decrypted. */
    private final Map<String, byte[]> charStrings = new HashMap<String, byte[]>();

    /**
     * Reads a Type 1 font program.
     *
     * @param program the decoded bytes of the /FontFile stream, or a PFB or PFA file
     * @param length1 the /Length1 of the stream: the length of the cleartext part; 0 or a wrong
     * value makes the reader look for {@code eexec}
     * @param length2 the /Length2 of the stream: the length of the encrypted part; 0 or a value
     * beyond the data means up to the end of the data
     * @throws IOException when the program has no encrypted part or no charstrings
     */
    public Type1FontProgram(byte[] program, int length1, int length2) throws IOException {
        try {
            // A PFB file starts with a 0x80 marker and segment type 1, a text segment.
            byte[][] parts = program.length > 1 && (program[0] & 0xff) == 0x80 && program[1] == 1
                    ? pfbParts(program) : parts(program, length1, length2);
            parseCleartext(new Tokens(parts[0]));
            // The first four decrypted eexec bytes are random and are dropped.
            parsePrivate(new Tokens(decrypt(parts[1], EEXEC_KEY, 4)));
        } catch (RuntimeException e) {
            // Parse errors on damaged data, such as bad numbers, missing tokens or bounds past the
            // array, all surface as IOException.
            throw new IOException("Damaged Type 1 font program: " + e, e);
        }
        // Checked after parsing, because a program can decrypt and tokenize without error yet hold
        // no /CharStrings.
        if (charStrings.isEmpty()) {
            throw new IOException("Type 1 font program without CharStrings");
        }
    }

    @Override
    public String getFontName() {
        return fontName;
    }

    @Override
    public String getGlyphName(int code) {
        if (code < 0 || code > 255) {
            return null;
        }
        // With no built-in encoding the font uses StandardEncoding; .notdef and codes the built-in
        // array leaves empty both give null.
        String name = encoding == null ? CFFStandardStrings.getStandardEncodingName(code) : encoding[code];
        return ".notdef".equals(name) ? null : name;
    }

    /** A Type 1 font is never CID-keyed. */
    @Override
    public boolean isCIDKeyed() {
        return false;
    }

    @Override
    Glyph readGlyph(String glyphName) throws IOException {
        byte[] charString = charStrings.get(glyphName);
        if (charString == null) {
            return null;
        }
        // A new interpreter per glyph, so stack, flex and width state never carry over from
        // another glyph.
        Interpreter interpreter = new Interpreter();
        interpreter.run(charString, 0);
        interpreter.out.close();
        return new Glyph(interpreter.out.path, interpreter.wx, interpreter.wy, fontMatrix);
    }

    /**
     * Splits a PFB file into its cleartext part (the text segments before the first binary one)
     * and its encrypted part (the binary segments).
     */
    private static byte[][] pfbParts(byte[] program) {
        ByteArrayOutputStream ascii = new ByteArrayOutputStream();
        ByteArrayOutputStream binary = new ByteArrayOutputStream();
        int pos = 0;
        // Each segment has a 6-byte header: 0x80, the type, and a little-endian length. The header
        // 80 01 10 00 00 00 means a 16-byte text segment. Type 3 (end of file), a byte other than
        // 0x80, or fewer than 6 bytes left stop the loop.
        while (pos + 6 <= program.length && (program[pos] & 0xff) == 0x80 && program[pos + 1] != 3) {
            int len = (program[pos + 2] & 0xff) | (program[pos + 3] & 0xff) << 8
                    | (program[pos + 4] & 0xff) << 16 | (program[pos + 5] & 0xff) << 24;
            if (program[pos + 1] == 2) {
                // A length past the end of the data makes write throw, which the constructor
                // reports as a damaged program.
                binary.write(program, pos + 6, len);
            } else if (binary.size() == 0) {
                ascii.write(program, pos + 6, len);
            }
            pos += 6 + len;
        }
        return new byte[][] {ascii.toByteArray(), binary.toByteArray()};
    }

    /**
     * Splits a program that is not a PFB file into its cleartext part, up to eexec, and its
     * encrypted part.
     */
    private static byte[][] parts(byte[] program, int length1, int length2) throws IOException {
        int eexec = indexOf(program, "eexec");
        if (eexec < 0) {
            throw new IOException("Type 1 font program without eexec");
        }
        return new byte[][] {
            slice(program, 0, eexec + 5), encryptedPart(program, eexec + 5, length1, length2)};
    }

    /**
     * Finds the encrypted part of a program that is not a PFB file: hexadecimal when its first
     * four characters are hex digits, otherwise binary, starting at Length1 or, when that is not
     * right after eexec, after the whitespace that follows eexec. Of the binary starts, the first
     * whose decrypted bytes read as text is taken.
     */
    private static byte[] encryptedPart(byte[] program, int afterEexec, int length1, int length2) {
        int white = afterEexec;
        // At most four whitespace bytes after eexec are skipped.
        while (white < program.length && white < afterEexec + 4 && isWhitespace(program[white])) {
            white++;
        }
        // The part is hex only when four hex digits follow that whitespace.
        boolean hex = white + 4 <= program.length;
        for (int i = white; hex && i < white + 4; i++) {
            hex = Character.digit(program[i], 16) >= 0;
        }
        if (hex) {
            // In hex, Length2 counts characters from the first digit and is used only when it fits
            // in the data.
            int end = length2 > 0 && white + length2 <= program.length ? white + length2 : program.length;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int high = -1;
            for (int i = white; i < end; i++) {
                int digit = Character.digit(program[i], 16);
                // Whitespace between digits is skipped, so pairs may be split across lines; any
                // other byte ends the hex data.
                if (digit >= 0) {
                    if (high < 0) {
                        high = digit;
                    } else {
                        // Two digits make one byte: "d9" gives 0xd9. A trailing odd digit is
                        // dropped.
                        out.write(high << 4 | digit);
                        high = -1;
                    }
                } else if (!isWhitespace(program[i])) {
                    break;
                }
            }
            return out.toByteArray();
        }
        // Length1 is used only when it points between the end of eexec and the end of the
        // whitespace after it.
        int start = length1 >= afterEexec && length1 <= white ? length1 : -1;
        for (int candidate = afterEexec; candidate <= white && start < 0; candidate++) {
            // Up to 36 bytes are decrypted per candidate; after the four random bytes are dropped,
            // up to 32 must all be text (9 to 126). Bytes of 128 and up are negative here and so
            // fail.
            int end = Math.min(program.length, candidate + 36);
            byte[] head = decrypt(slice(program, candidate, end), EEXEC_KEY, 4);
            boolean text = head.length > 0;
            for (byte b : head) {
                text &= b >= 9 && b < 127;
            }
            if (text) {
                start = candidate;
            }
        }
        if (start < 0) {
            // When no start reads as text, one separator byte after eexec is assumed, or none when
            // no whitespace follows it.
            start = Math.min(afterEexec + 1, white);
        }
        int end = length2 > 0 && start + length2 <= program.length ? start + length2 : program.length;
        return slice(program, start, end);
    }

    /** Reads /FontName, /FontMatrix and /Encoding from the cleartext part. */
    private void parseCleartext(Tokens tokens) {
        for (String t = tokens.next(); t != null && !t.equals("eexec"); t = tokens.next()) {
            if (t.equals("/FontName")) {
                String name = tokens.next();
                if (name != null && name.startsWith("/")) {
                    fontName = name.substring(1);
                }
            } else if (t.equals("/FontMatrix")) {
                // Skips the opening bracket before the six numbers.
                tokens.next();
                double[] matrix = new double[6];
                for (int i = 0; i < 6; i++) {
                    // A missing or non-numeric entry throws, and the constructor reports it as
                    // damage.
                    matrix[i] = Double.parseDouble(tokens.next());
                }
                fontMatrix = matrix;
            } else if (t.equals("/Encoding")) {
                t = tokens.next();
                if (t != null && !t.equals("StandardEncoding")) {
                    encoding = new String[256];
                    // Only "dup code /name put" entries are read; other tokens such as array, for
                    // or put are passed over. Codes outside 0..255 are ignored, and codes never
                    // given stay null.
                    for (; t != null && !t.equals("def") && !t.equals("readonly"); t = tokens.next()) {
                        if (t.equals("dup")) {
                            int code = Integer.parseInt(tokens.next());
                            String name = tokens.next();
                            if (name.startsWith("/") && code >= 0 && code < 256) {
                                encoding[code] = name.substring(1);
                            }
                        }
                    }
                }
            }
        }
    }

    /** Reads /lenIV, /Subrs and /CharStrings from the decrypted private part. */
    private void parsePrivate(Tokens tokens) {
        // The default is 4. /lenIV applies only to /Subrs and /CharStrings that come after it,
        // because they are decrypted as they are read.
        int lenIV = 4;
        for (String t = tokens.next(); t != null; t = tokens.next()) {
            if (t.equals("/lenIV")) {
                lenIV = Integer.parseInt(tokens.next());
            } else if (t.equals("/Subrs")) {
                // The array size comes from the count; entries with indices outside it are
                // dropped.
                subrs = new byte[Integer.parseInt(tokens.next())][];
                // Skips the "array" token after the count.
                tokens.next(); // array
                // dup index length RD <binary> NP
                for (t = tokens.next(); t != null; t = tokens.next()) {
                    if (t.equals("dup")) {
                        int index = Integer.parseInt(tokens.next());
                        byte[] charString = tokens.binary(Integer.parseInt(tokens.next()));
                        if (index >= 0 && index < subrs.length) {
                            subrs[index] = decrypt(charString, CHARSTRING_KEY, lenIV);
                        }
                    } else if (!t.equals("NP") && !t.equals("|") && !t.equals("noaccess")
                            && !t.equals("put")) {
                        // The token that ends the list is consumed here and not examined again by
                        // the outer loop.
                        break;
                    }
                }
            } else if (t.equals("/CharStrings")) {
                // n dict dup begin, then /name length RD <binary> ND ... end
                for (t = tokens.next(); t != null && !t.equals("end"); t = tokens.next()) {
                    if (t.startsWith("/")) {
                        byte[] charString = tokens.binary(Integer.parseInt(tokens.next()));
                        charStrings.put(t.substring(1), decrypt(charString, CHARSTRING_KEY, lenIV));
                    }
                }
                // Everything after /CharStrings is ignored.
                return;
            }
        }
    }

    /**
     * Decrypts eexec or charstring data: each plain byte is the cipher byte xor the high byte of
     * the key, which then advances by the cipher byte; the first {@code skip} plain bytes are
     * dropped. A negative skip (lenIV -1) means the data is not encrypted.
     */
    private static byte[] decrypt(byte[] cipher, int key, int skip) {
        if (skip < 0) {
            return cipher;
        }
        // Data shorter than skip decrypts to an empty array.
        byte[] plain = new byte[Math.max(0, cipher.length - skip)];
        int r = key;
        for (int i = 0; i < cipher.length; i++) {
            int c = cipher[i] & 0xff;
            if (i >= skip) {
                plain[i - skip] = (byte) (c ^ (r >> 8));
            }
            // The key advances by the cipher byte, so dropped bytes must still be run through.
            // With key 55665 (0xd971) the first byte is xored with 0xd9.
            r = ((c + r) * 52845 + 22719) & 0xffff;
        }
        return plain;
    }

    private static int indexOf(byte[] data, String text) {
        outer:
        for (int i = 0; i + text.length() <= data.length; i++) {
            for (int j = 0; j < text.length(); j++) {
                // Bytes are compared with chars, so the text searched for must be ASCII.
                if (data[i + j] != text.charAt(j)) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] slice(byte[] data, int start, int end) {
        // An end before start gives an empty array.
        byte[] part = new byte[Math.max(0, end - start)];
        System.arraycopy(data, start, part, 0, part.length);
        return part;
    }

    private static boolean isWhitespace(int b) {
        // NUL counts as whitespace here.
        return b == ' ' || b == '\t' || b == '\r' || b == '\n' || b == '\f' || b == 0;
    }

    /**
     * Splits PostScript text into tokens: names keep their slash, strings and hex strings become
     * "()" and "&lt;&gt;", comments are skipped; binary data (after an RD token) is read apart.
     */
    private static final class Tokens {
        private final byte[] data;
        private int pos;

        Tokens(byte[] data) {
            this.data = data;
        }

        String next() {
            // A % comment runs to the end of its line.
            while (pos < data.length && (isWhitespace(data[pos]) || data[pos] == '%')) {
                if (data[pos] == '%') {
                    while (pos < data.length && data[pos] != '\r' && data[pos] != '\n') {
                        pos++;
                    }
                } else {
                    pos++;
                }
            }
            if (pos >= data.length) {
                return null;
            }
            int c = data[pos];
            if (c == '(') {
                // Nested parentheses are counted and a backslash skips the byte after it; an
                // unterminated string runs to the end of the data.
                int depth = 0;
                for (; pos < data.length; pos++) {
                    if (data[pos] == '\\') {
                        pos++;
                    } else if (data[pos] == '(') {
                        depth++;
                    } else if (data[pos] == ')' && --depth == 0) {
                        break;
                    }
                }
                pos++;
                return "()";
            }
            // "<<" is not a hex string: each '<' comes back as its own one-character token.
            if (c == '<' && pos + 1 < data.length && data[pos + 1] != '<') {
                while (pos < data.length && data[pos] != '>') {
                    pos++;
                }
                pos++;
                return "<>";
            }
            int start = pos++;
            // Brackets, braces, angle brackets and a stray ')' are one-character tokens.
            if (c == '[' || c == ']' || c == '{' || c == '}' || c == '<' || c == '>' || c == ')') {
                return String.valueOf((char) c);
            }
            while (pos < data.length && !isDelimiter(data[pos])) {
                pos++;
            }
            return new String(data, start, pos - start, StandardCharsets.ISO_8859_1);
        }

        /**
         * Skips the RD token that follows a length, then reads that many bytes after the single
         * space that ends the token.
         */
        byte[] binary(int length) {
            next();
            // Exactly one byte after RD is skipped, so "5 RD abcde" yields the five bytes "abcde".
            // A length past the data is cut at the end, and next() then returns null.
            int start = pos + 1;
            pos = start + length;
            return slice(data, start, Math.min(pos, data.length));
        }

        private static boolean isDelimiter(int b) {
            return isWhitespace(b) || b == '(' || b == ')' || b == '<' || b == '>' || b == '['
                    || b == ']' || b == '{' || b == '}' || b == '/' || b == '%';
        }
    }

    /**
     * Interprets Type 1 charstrings into a path. Hints and dotsection are skipped; flex and hint
     * replacement run through callothersubr as the standard OtherSubrs 0 to 3 would.
     */
    private final class Interpreter extends OperandStack {
        final PathBuilder out = new PathBuilder();
        /** The PostScript operand stack that callothersubr fills and pop empties. */
        private final double[] psStack = new double[48];
        private int psp;
        private boolean flex;
        private final float[] flexPoints = new float[16];
        private int flexCount;
        private float flexStartX;
        private float flexStartY;
        double sbx;
        double wx;
        double wy;
        private boolean ended;

        void run(byte[] cs, int depth) throws IOException {
            if (depth > MAX_DEPTH) {
                throw new IOException("subroutines nested too deep");
            }
            int i = 0;
            while (i < cs.length && !ended) {
                int b0 = cs[i++] & 0xff;
                // Bytes 32 and up are numbers: 255 is followed by four bytes, 247 to 254 by one
                // more byte, and the rest stand alone.
                if (b0 >= 32) {
                    if (b0 == 255) {
                        push(int32(cs, i));
                        i += 4;
                    } else {
                        push(smallInteger(b0, b0 > 246 ? cs[i++] & 0xff : 0));
                    }
                    continue;
                }
                switch (b0) {
                case 4: // vmoveto
                    move(0, arg(0));
                    break;
                case 5: // rlineto
                    out.lineBy(arg(0), arg(1));
                    break;
                case 6: // hlineto
                    out.lineBy(arg(0), 0);
                    break;
                case 7: // vlineto
                    out.lineBy(0, arg(0));
                    break;
                case 8: // rrcurveto
                    out.curveBy(arg(0), arg(1), arg(2), arg(3), arg(4), arg(5));
                    break;
                case 9: // closepath
                    out.close();
                    break;
                case 10: { // callsubr
                    int n = (int) pop();
                    if (n < 0 || n >= subrs.length || subrs[n] == null) {
                        throw new IOException("no subroutine " + n);
                    }
                    run(subrs[n], depth + 1);
                    // Continue skips the stack clear, so operands a subroutine leaves stay for the
                    // caller.
                    continue;
                }
                case 11: // return
                    // Ends only this level; the calling charstring carries on.
                    return;
                case 13: // hsbw
                    sbx = arg(0);
                    wx = arg(1);
                    // hsbw puts the current point at the left side bearing, (sbx, 0).
                    out.point.x = (float) sbx;
                    out.point.y = 0;
                    break;
                case 14: // endchar
                    out.close();
                    // ended is shared by every nesting level, so callers stop too.
                    ended = true;
                    break;
                case 21: // rmoveto
                    move(arg(0), arg(1));
                    break;
                case 22: // hmoveto
                    move(arg(0), 0);
                    break;
                case 30: // vhcurveto
                    out.curveBy(0, arg(0), arg(1), arg(2), arg(3), 0);
                    break;
                case 31: // hvcurveto
                    out.curveBy(arg(0), 0, arg(1), arg(2), 0, arg(3));
                    break;
                case 12:
                    if (escape(cs[i++] & 0xff, depth)) {
                        continue;
                    }
                    break;
                default: // hstem, vstem and reserved codes
                    break;
                }
                // Every operator except the stack-keeping ones clears the operand stack.
                sp = 0;
            }
        }

        /**
         * Runs an escaped operator.
         *
         * @return true when the operator keeps the stack (div, callothersubr, pop)
         */
        private boolean escape(int op, int depth) throws IOException {
            switch (op) {
            case 6: // seac
                seac(arg(0), arg(1), arg(2), (int) arg(3), (int) arg(4), depth);
                // seac draws the whole glyph, so nothing after it runs.
                ended = true;
                return false;
            case 7: // sbw
                sbx = arg(0);
                wx = arg(2);
                wy = arg(3);
                out.point.x = (float) sbx;
                out.point.y = (float) arg(1);
                return false;
            case 12: { // div
                double b = pop();
                push(pop() / b);
                return true;
            }
            case 16: { // callothersubr
                int other = (int) pop();
                int n = (int) pop();
                // The argument count may not exceed what the stack holds.
                if (n < 0 || n > sp) {
                    throw new IOException("callothersubr without its arguments");
                }
                sp -= n;
                otherSubr(other, n);
                return true;
            }
            case 17: // pop
                // With the PostScript stack empty, pop pushes 0.
                push(psp > 0 ? psStack[--psp] : 0);
                return true;
            case 33: // setcurrentpoint
                out.point.x = (float) arg(0);
                out.point.y = (float) arg(1);
                return false;
            default: // dotsection, vstem3, hstem3 and reserved codes
                return false;
            }
        }

        /**
         * Runs OtherSubr {@code other} on the n arguments just taken off the stack at {@code sp}:
         * 1 starts a flex, 2 adds the current point to it, 0 draws it as two curves; any other
         * (3, hint replacement, among them) gives its arguments back to pop unchanged.
         */
        private void otherSubr(int other, int n) throws IOException {
            if (other == 1) {
                flex = true;
                flexCount = 0;
                flexStartX = out.point.x;
                flexStartY = out.point.y;
            } else if (other == 2 && flex) {
                // Points past the eighth are counted but not stored, so a wrong count fails the
                // check below without overrunning the array.
                if (flexCount < 8) {
                    flexPoints[2 * flexCount] = out.point.x;
                    flexPoints[2 * flexCount + 1] = out.point.y;
                }
                flexCount++;
            } else if (other == 0 && flex && n == 3) {
                // points: 0 is the reference point, 1 to 6 the two curves
                if (flexCount != 7) {
                    throw new IOException("flex with " + flexCount + " points");
                }
                flex = false;
                // Both curves are drawn relative to the point where the flex started. Point 0 is
                // at p[0..1] and is not drawn; points 1 to 6 are at p[2..13].
                out.point.x = flexStartX;
                out.point.y = flexStartY;
                float[] p = flexPoints;
                out.curveBy(p[2] - flexStartX, p[3] - flexStartY, p[4] - p[2], p[5] - p[3],
                        p[6] - p[4], p[7] - p[5]);
                out.curveBy(p[8] - p[6], p[9] - p[7], p[10] - p[8], p[11] - p[9],
                        p[12] - p[10], p[13] - p[11]);
                // Pushes the end y, then the end x, so the two pops that follow return x first.
                psStack[psp++] = stack[sp + 2];
                psStack[psp++] = stack[sp + 1];
            } else {
                // Pushed in reverse, so pop returns the first argument first; arguments past 48
                // are silently dropped.
                for (int j = sp + n - 1; j >= sp && psp < psStack.length; j--) {
                    psStack[psp++] = stack[j];
                }
            }
        }

        /**
         * Draws an accented character: the base character at the origin and the accent moved so
         * that its side bearing point, asb, lands at (adx, ady) from this glyph's side bearing point.
         */
        private void seac(double asb, double adx, double ady, int bchar, int achar, int depth)
                throws IOException {
            out.close();
            for (int k = 0; k < 2; k++) {
                // Components are found by StandardEncoding code, whatever the font's own encoding.
                String name = CFFStandardStrings.getStandardEncodingName(k == 0 ? bchar : achar);
                byte[] component = charStrings.get(name);
                if (component == null) {
                    throw new IOException("seac without glyph " + name);
                }
                Interpreter part = new Interpreter();
                part.run(component, depth + 1);
                part.out.close();
                if (k == 1) {
                    // The accent shifts by adx + sbx - asb in x: with sbx 20, asb 30 and adx 100
                    // it moves 90.
                    part.out.path.transform(AffineTransform.getTranslateInstance(adx + sbx - asb, ady));
                }
                out.path.append(part.out.path, false);
            }
        }

        private void move(double dx, double dy) {
            // Inside a flex a move only advances the point for OtherSubr 2 to record; nothing is
            // drawn.
            if (flex) {
                out.point.x += dx;
                out.point.y += dy;
            } else {
                out.moveBy(dx, dy);
            }
        }
    }
}
