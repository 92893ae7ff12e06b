package com.sun.pdfview.font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The embedded font program readers. The fixtures: tiny-type1.pfa (Length1 657, Length2 1080)
 * holds O, H (drawn by a Subr), hyphen (a rectangle whose top edge is a flex), A, acute and
 * Aacute (seac), with a built-in encoding (1 and 79 O, 200 Aacute); tiny-cff.otf is a subset
 * OpenType font (hintmask in percent, cntrmask in omega, Aacute by endchar's accent form, an
 * encoding of format 0 with 79 O, 87 omega, 200 Aacute); tiny-cid.cff is CID-keyed with two font dicts: CID 34 (H) in
 * FD 0 (nominalWidthX 600), CIDs 1000 (O) and 1001 (flex operators) in FD 1 (defaultWidthX 1000),
 * each drawn through its font dict's local Subrs.
 */
public class FontProgramTest {

    private static byte[] fixture(String name) throws Exception {
        return Files.readAllBytes(Paths.get(FontProgramTest.class.getResource("/fonts/" + name).toURI()));
    }

    /**
     * Compares bounds in em units, each coordinate to within 1e-4.
     */
    private static void assertBounds(Shape shape, double x0, double y0, double x1, double y1) {
        Rectangle2D r = shape.getBounds2D();
        assertArrayEquals(new double[] {x0, y0, x1, y1},
                new double[] {r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY()}, 1e-4);
    }

    /** An "O": the middle of its bounds is not painted, a point on its left stem is. */
    private static void assertRing(Shape o) {
        Rectangle2D r = o.getBounds2D();
        assertFalse(o.contains(r.getCenterX(), r.getCenterY()));
        // A point 6% of the width in from the left edge falls inside the O's stem in every
        // fixture.
        assertTrue(o.contains(r.getMinX() + 0.06 * r.getWidth(), r.getCenterY()));
    }

    @Test
    public void type1GlyphsHaveTheirOutlinesAndWidths() throws Exception {
        FontProgram font = new Type1FontProgram(fixture("tiny-type1.pfa"), 657, 1080);
        assertEquals("TinyType1", font.getFontName());
        assertFalse(font.isCIDKeyed());
        assertEquals("O", font.getGlyphName(1));
        assertEquals("Aacute", font.getGlyphName(200));
        // Code 2 is not in the built-in encoding, so it has no glyph name.
        assertNull(font.getGlyphName(2));

        assertRing(font.getOutline("O"));
        assertBounds(font.getOutline("O"), 0.038, -0.023, 0.742, 0.741);
        assertEquals(0.778, font.getWidth("O"), 1e-6); // hsbw 38 1556 2 div
        assertBounds(font.getOutlineForCode(1), 0.038, -0.023, 0.742, 0.741);
        assertBounds(font.getOutline("H"), 0.083, 0, 0.644, 0.729);
        assertBounds(font.getOutline("hyphen"), 0.05, 0.2, 0.55, 0.31);
        // accent's side bearing at (adx, ady) from the base's: the acute spans 322 to 408 at 865
        assertBounds(font.getOutline("Aacute"), 0.017, 0, 0.653, 0.939);
        assertTrue(font.getOutline("Aacute").contains(0.365, 0.865));
        assertEquals(0.667, font.getWidthForCode(200), 1e-6);
        // space has an advance but no contours, so it gets an empty path; null is kept for a glyph
        // the font lacks, as B below.
        assertTrue(font.getOutline("space").getPathIterator(null).isDone());
        assertEquals(0.278, font.getWidth("space"), 1e-6);
        assertNull(font.getOutline("B"));
    }

    @Test
    public void type1EncryptedPartIsFoundInAnyPacking() throws Exception {
        byte[] pfa = fixture("tiny-type1.pfa");
        int length1 = 657;
        int length2 = 1080;
        ByteArrayOutputStream pfb = new ByteArrayOutputStream();
        // PFB order: ASCII cleartext, binary eexec part, ASCII trailer, then the 0x80 3 end
        // marker.
        segment(pfb, 1, pfa, 0, length1);
        segment(pfb, 2, pfa, length1, length2);
        segment(pfb, 1, pfa, length1 + length2, pfa.length - length1 - length2);
        pfb.write(new byte[] {(byte) 0x80, 3});

        ByteArrayOutputStream hex = new ByteArrayOutputStream();
        hex.write(pfa, 0, length1);
        // The eexec part as hex in upper case, but every 32nd byte is lower case and followed by a
        // newline, so the reader must accept both cases and line breaks.
        for (int i = 0; i < length2; i++) {
            hex.write(String.format(i % 32 == 31 ? "%02x\n" : "%02X", pfa[length1 + i] & 0xff).getBytes("ASCII"));
        }

        // The lengths given are zero, off by 3 or negative, so each packing has to find the
        // encrypted part without trusting them.
        FontProgram[] fonts = {new Type1FontProgram(pfb.toByteArray(), 0, 0), new Type1FontProgram(pfa, 0, 0),
            new Type1FontProgram(pfa, length1 - 3, -1), new Type1FontProgram(hex.toByteArray(), length1, 0)};
        for (FontProgram font : fonts) {
            assertBounds(font.getOutline("O"), 0.038, -0.023, 0.742, 0.741);
        }
        // A program with no encrypted part must throw rather than give an empty font.
        try {
            new Type1FontProgram("%!PS-AdobeFont-1.0: no program".getBytes("ASCII"), 0, 0);
            fail();
        } catch (IOException expected) {
        }
    }

    /**
     * Segment header: 0x80, the type, then the length as four little-endian bytes; write keeps the
     * low 8 bits, so 1080 gives 38 04 00 00.
     */
    private static void segment(ByteArrayOutputStream out, int type, byte[] data, int start, int length) {
        out.write(0x80);
        out.write(type);
        for (int i = 0; i < 4; i++) {
            out.write(length >> 8 * i);
        }
        out.write(data, start, length);
    }

    @Test
    public void nameKeyedCffGlyphsHaveTheirOutlinesAndWidths() throws Exception {
        FontProgram font = new CFFFontProgram(fixture("tiny-cff.otf"));
        assertEquals("TinyCFF", font.getFontName());
        assertFalse(font.isCIDKeyed());
        assertEquals("omega", font.getGlyphName(87));
        assertEquals("Aacute", font.getGlyphName(200));
        // Code 66 is not among the encoded codes.
        assertNull(font.getGlyphName(66));

        assertRing(font.getOutlineForCode(79));
        assertBounds(font.getOutline("O"), 0.038, -0.023, 0.742, 0.741);
        assertEquals(0.778, font.getWidth("O"), 1e-6);
        assertBounds(font.getOutline("percent"), 0.029, -0.02, 0.859, 0.709);
        assertBounds(font.getOutline("omega"), 0.088, -0.024, 0.692, 0.524);
        assertBounds(font.getOutlineForCode(200), 0.017, 0, 0.653, 0.939);
        assertTrue(font.getOutlineForCode(200).contains(0.365, 0.865));
        assertEquals(0.667, font.getWidth("Aacute"), 1e-6);
        assertEquals(0.278, font.getWidth("space"), 1e-6);
    }

    @Test
    public void cidKeyedCffDrawsEachGlyphWithItsFontDict() throws Exception {
        CFFFontProgram font = new CFFFontProgram(fixture("tiny-cid.cff"));
        assertTrue(font.isCIDKeyed());
        assertEquals("TinyCID", font.getFontName());
        assertNull(font.getGlyphName(65));

        assertBounds(font.getOutlineForCID(34), 0.083, 0, 0.644, 0.729);
        // The charstring's width is added to FD 0's nominalWidthX 600: 0.722 is 600 + 122 units.
        assertEquals(0.722, font.getWidthForCID(34), 1e-6);
        assertRing(font.getOutlineForCID(1000));
        assertBounds(font.getOutlineForCID(1000), 0.038, -0.023, 0.742, 0.741);
        assertEquals(0.778, font.getWidthForCID(1000), 1e-6);
        assertBounds(font.getOutlineForCID(1001), 0.04, -0.01, 0.56, 0.11);
        // No width in this charstring, so FD 1's defaultWidthX 1000 gives 1.
        assertEquals(1, font.getWidthForCID(1001), 1e-6);
        assertEquals(0.5, font.getWidthForCID(0), 1e-6);
        assertNull(font.getOutlineForCID(35));
    }

    @Test
    public void damagedCharstringGivesNoGlyph() throws Exception {
        byte[] cff = fixture("tiny-cid.cff");
        // the O ends "-107 callsubr -106 callsubr endchar": make the second a missing subr
        for (int i = cff.length - 5; i >= 0; i--) {
            if (cff[i] == 0x20 && cff[i + 1] == 10 && cff[i + 2] == 0x21 && cff[i + 3] == 10 && cff[i + 4] == 14) {
                cff[i + 2] = (byte) 0xf0;
            }
        }
        CFFFontProgram font = new CFFFontProgram(cff);
        assertNull(font.getOutlineForCID(1000));
        // A broken charstring yields neither outline nor width, and glyphs of the other font dict
        // still draw.
        assertEquals(0, font.getWidthForCID(1000), 0);
        assertBounds(font.getOutlineForCID(34), 0.083, 0, 0.644, 0.729);
    }
}
