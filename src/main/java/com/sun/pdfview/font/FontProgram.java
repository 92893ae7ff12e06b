package com.sun.pdfview.font;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * An embedded font program read into glyph outlines: the common part of
 * {@link Type1FontProgram} (a /FontFile stream) and {@link CFFFontProgram} (a /FontFile3 stream).
 * <p>
 * Outlines and widths are in text space per unit of font size, that is in glyph space scaled by
 * the font matrix (usually [0.001 0 0 0.001 0 0]), with y pointing up, as the other fonts of this
 * package give them: a glyph of a 1000 unit em that reaches 700 units high reaches 0.7.
 * <p>
 * The getters never throw: a glyph whose charstring is damaged is logged and given as null, as is
 * a glyph the font does not have. A glyph that draws nothing (a space) is an empty path. Every
 * call interprets the charstring again and returns a new path, so callers cache what they need
 * and may change the path they get; one instance may be used by several threads.
 */
public abstract class FontProgram implements OutlineSource {

    /**
     * Damaged glyphs are reported through this logger instead of being thrown to callers.
     */
    private static final Logger LOG = Logger.getLogger(FontProgram.class);

    /** The font matrix used when the program gives none. */
    static final double[] DEFAULT_MATRIX = {0.001, 0, 0, 0.001, 0, 0};

    /**
     * A glyph read from the program: its outline and its advance width, both already in text space
     * per unit of font size.
     */
    static final class Glyph {
        final GeneralPath outline;
        final float width;

        /**
         * Takes an outline and a width (x and y) in glyph space and scales them by a font matrix.
         */
        Glyph(GeneralPath glyphSpaceOutline, double wx, double wy, double[] matrix) {
            // The given path is transformed in place and kept, so the caller must not reuse it.
            // AffineTransform reads the matrix as [a b c d e f].
            glyphSpaceOutline.transform(new AffineTransform(matrix));
            this.outline = glyphSpaceOutline;
            // The width is the x part of the advance vector scaled without translation. For
            // example, 500 units at 0.001 gives 0.5.
            this.width = (float) (wx * matrix[0] + wy * matrix[2]);
        }
    }

    /** The PostScript name of the font as the program gives it, or null. */
    public abstract String getFontName();

    /**
     * The glyph name the font's own (built-in) encoding gives a code from 0 to 255, or null when
     * the code is unassigned or the font has no encoding (CID-keyed CFF). A font whose encoding is
     * StandardEncoding gives the StandardEncoding names.
     */
    public abstract String getGlyphName(int code);

    /** Whether the program is a CID-keyed CFF font, whose glyphs are selected by CID. */
    public abstract boolean isCIDKeyed();

    /**
     * Reads the glyph of a name.
     *
     * @return the glyph, or null when the font has no glyph of that name
     * @throws IOException or a runtime exception when the charstring cannot be interpreted
     */
    abstract Glyph readGlyph(String glyphName) throws IOException;

    /**
     * The outline of the glyph of a name.
     *
     * @return the outline in text space per unit of font size, or null when the font has no such
     * glyph or its charstring is damaged
     */
    public GeneralPath getOutline(String glyphName) {
        Glyph glyph = glyph(glyphName);
        return glyph == null ? null : glyph.outline;
    }

    /**
     * The advance width of the glyph of a name.
     *
     * @return the width per unit of font size, or 0 when the font has no such glyph or its
     * charstring is damaged
     */
    public float getWidth(String glyphName) {
        Glyph glyph = glyph(glyphName);
        // A missing or damaged glyph has width 0, with no separate error.
        return glyph == null ? 0 : glyph.width;
    }

    /**
     * The outline of the glyph the font's own encoding gives a code, as
     * {@code getOutline(getGlyphName(code))}.
     *
     * @return the outline, or null when the code is unassigned or the glyph missing or damaged
     */
    public GeneralPath getOutlineForCode(int code) {
        String name = getGlyphName(code);
        return name == null ? null : getOutline(name);
    }

    /**
     * The advance width of the glyph the font's own encoding gives a code.
     *
     * @return the width per unit of font size, or 0 when there is no such glyph
     */
    public float getWidthForCode(int code) {
        String name = getGlyphName(code);
        return name == null ? 0 : getWidth(name);
    }

    /** The outline of the glyph of a name, else of the glyph the font's own encoding gives a code. */
    public GeneralPath getOutline(char code, String glyphName) {
        // A glyph name takes precedence over the code.
        return glyphName != null ? getOutline(glyphName) : getOutlineForCode(code);
    }

    /** The advance width of the glyph of a name, else of the code's glyph. */
    public float getWidth(char code, String glyphName) {
        return glyphName != null ? getWidth(glyphName) : getWidthForCode(code);
    }

    /** The font's own encoding as glyph names by code; null for a CID-keyed font. */
    public String[] getEncoding() {
        if (isCIDKeyed()) {
            return null;
        }
        // There is one entry per single-byte code, null where the encoding leaves the code
        // unassigned.
        String[] names = new String[256];
        for (int code = 0; code < names.length; code++) {
            names[code] = getGlyphName(code);
        }
        return names;
    }

    /**
     * Builds a glyph outline from the relative moves, lines and curves of a charstring, with an
     * {@link FlPoint} as the current point ({@code open} is set while a contour is started and not
     * yet closed). A move only sets the point: the contour starts at the first line or curve after
     * it, and a move or the end of the glyph closes it.
     */
    /** The operand stack of a charstring interpreter. */
    static class OperandStack {
        /**
         * At most 48 operands are held. A charstring that pushes more fails with an IOException
         * instead of an index error.
         */
        final double[] stack = new double[48];
        int sp;

        void push(double v) throws IOException {
            // Overflow and underflow are IOExceptions so read() logs them as a damaged glyph and
            // returns null.
            if (sp == stack.length) {
                throw new IOException("charstring stack overflow");
            }
            stack[sp++] = v;
        }

        double pop() throws IOException {
            if (sp == 0) {
                throw new IOException("charstring stack underflow");
            }
            return stack[--sp];
        }

        double arg(int i) throws IOException {
            // arg counts from the bottom of the stack, so arg(0) is the first operand pushed.
            if (i < 0 || i >= sp) {
                throw new IOException("charstring operator without its arguments");
            }
            return stack[i];
        }
    }

    static final class PathBuilder {
        final GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
        final FlPoint point = new FlPoint();

        void moveBy(double dx, double dy) {
            // A move first closes the contour that is open.
            close();
            point.x += dx;
            // Only the current point moves. start() emits the moveTo at the next line or curve, so
            // successive moves leave no empty subpaths.
            point.y += dy;
        }

        void lineBy(double dx, double dy) {
            start();
            point.x += dx;
            point.y += dy;
            path.lineTo(point.x, point.y);
        }

        void curveBy(double dx1, double dy1, double dx2, double dy2, double dx3, double dy3) {
            start();
            // Each control point is relative to the one before it. From (0, 0), dx1 = dx2 = dx3 =
            // 10 gives x values of 10, 20 and 30.
            float x1 = (float) (point.x + dx1);
            float y1 = (float) (point.y + dy1);
            float x2 = (float) (x1 + dx2);
            float y2 = (float) (y1 + dy2);
            point.x = (float) (x2 + dx3);
            point.y = (float) (y2 + dy3);
            path.curveTo(x1, y1, x2, y2, point.x, point.y);
        }

        void close() {
            if (point.open) {
                path.closePath();
                point.open = false;
            }
        }

        private void start() {
            if (!point.open) {
                // The contour starts at the point the last moves left.
                path.moveTo(point.x, point.y);
                point.open = true;
            }
        }
    }

    private Glyph glyph(String glyphName) {
        // The lambda defers readGlyph so read() can catch what it throws.
        return read(() -> readGlyph(glyphName), glyphName);
    }

    /** Reads one glyph for {@link #read(GlyphReader, String)}. */
    interface GlyphReader {
        Glyph read() throws IOException;
    }

    /**
     * Runs a glyph reader, logging and giving null instead of throwing when the glyph is damaged.
     *
     * @param glyph the glyph for the log, such as its name
     */
    final Glyph read(GlyphReader reader, String glyph) {
        // Both failure kinds give null. An IOException is logged with its message only, and a
        // runtime exception with its stack trace.
        try {
            return reader.read();
        } catch (IOException e) {
            LOG.warn("Cannot read glyph " + glyph + " of font " + getFontName() + ": " + e.getMessage());
        } catch (RuntimeException e) {
            LOG.warn("Cannot read glyph " + glyph + " of font " + getFontName(), e);
        }
        return null;
    }

    /** The big-endian 32-bit integer at a position. */
    static int int32(byte[] b, int pos) {
        // The int is read big-endian, so bytes 00 00 01 02 give 258.
        return (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
    }

    /**
     * Decodes a number of one or two bytes as Type 1 charstrings, Type 2 charstrings and CFF DICTs
     * encode it.
     *
     * @param b0 the first byte (32 to 254)
     * @param b1 the following byte, used when b0 is 247 or more
     */
    static int smallInteger(int b0, int b1) {
        // Worked values: 32 gives -107, 139 gives 0 and 246 gives 107. 247 with 0 gives 108, and
        // 250 with 255 gives 1131. 251 with 0 gives -108, and 254 with 255 gives -1131.
        if (b0 <= 246) {
            return b0 - 139;
        } else if (b0 <= 250) {
            return (b0 - 247) * 256 + b1 + 108;
        } else {
            return -(b0 - 251) * 256 - b1 - 108;
        }
    }
}
