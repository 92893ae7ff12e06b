/*
 * Tests the TrueType writer by building a ten-table font from glyph outlines, checking the raw
 * bytes against the sfnt layout rules, and then loading it with java.awt.Font. writeFont gives
 * each char of a GlyfConversionMap a glyph id in the map's iteration order. It also adds one
 * trailing glyph with no outline, reached by a chosen char. The other tests check empty glyphs in
 * the conversion map, and check that cubic-to-quadratic splitting stays continuous and within its
 * error bound.
 */
package com.sun.pdfview.font.ttf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.pdfview.font.ttf.cmap.CMapFormat4;
import com.sun.pdfview.font.ttf.glyph.GlyfConversionMap;
import com.sun.pdfview.font.ttf.glyph.GlyfSimpleDyn;
import com.sun.pdfview.font.ttf.table.*;
import com.sun.pdfview.font.util.CubicBezierCurve;
import com.sun.pdfview.font.util.QuadraticBezierCurve;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TrueTypeFontTest {

	/** Builds a font as OutlineFont.createFont does, one segment per char; the last glyph, for char unset, is never set. */
	private static byte[] writeFont(GlyfConversionMap map, char unset) {
		// One glyph beyond the map's entries; id n-1 is reached only through the unset char's cmap
		// segment.
		int n = map.size() + 1;
		HmtxTable hmtx = new HmtxTable(n);
		LocaTable loca = new LocaTable(n, true);
		GlyfTable glyf = new GlyfTable(loca, n);
		CMapFormat4 cmap4 = new CMapFormat4((short) 0);
		// Format 4 needs a closing segment ending at 0xFFFF; delta 1 sends 0xFFFF to glyph 0
		// because ids wrap modulo 65536.
		cmap4.addSegment((short) -1, (short) -1, (short) 1);
		// Delta n-1-unset sends the unset char to n-1: with n 4 and 'z' (122) the delta is -119,
		// and 122 - 119 = 3.
		cmap4.addSegment((short) unset, (short) unset, (short) (n - 1 - unset));
		int id = 0;
		for (Map.Entry<Character, GlyfSimpleDyn> e : map.entrySet()) {
			char c = e.getKey();
			// A delta of id - c makes c + delta = id, so ids follow the map's iteration order.
			cmap4.addSegment((short) c, (short) c, (short) (id - c));
			glyf.setGlyph(id, e.getValue());
			// Advances are em fractions converted with TTFUnit, while the side bearing is passed
			// getMinX as it stands.
			hmtx.setAdvanceWidth(id, TTFUnit.toUnits(e.getValue().getAdvanceWidth()));
			hmtx.setLeftSideBearing(id++, e.getValue().getMinX());
		}
		HeadTable head = new HeadTable();
		head.setFontRevision(1 << 16);
		// With 4096 units per em and a font size of 4096, one font unit is one unit of the
		// outlines checked below.
		head.setUnitsPerEm((short) 4096);
		head.setXMin((short) map.getXMin());
		head.setYMin((short) map.getYMin());
		head.setXMax((short) map.getXMax());
		head.setYMax((short) map.getYMax());
		// Format 1 matches the long offsets the LocaTable was built with.
		head.setIndexToLocFormat((short) 1);
		HheaTable hhea = new HheaTable();
		hhea.setNumOfLongHorMetrics((short) n);
		hhea.setAscent((short) map.getYMax());
		hhea.setDescent((short) map.getYMin());
		MaxpTable maxp = new MaxpTable();
		maxp.setNumGlyphs((short) n);
		maxp.setMaxPoints((short) map.getMaxPointNum());
		maxp.setMaxContours((short) map.getMaxContourNum());
		NameTable name = new NameTable();
		// p takes 3 then 1, so name IDs 0 to 6 are written for platform 3 (encoding 1, language
		// 1033) and platform 1 (encoding 0, language 0); ID 2 is "Regular".
		for (short p = 3; p > 0; p -= 2) {
			for (short i = 0; i <= 6; i++) {
				name.addRecord(p, (short) (p == 3 ? 1 : 0), (short) (p == 3 ? 1033 : 0), i, i == 2 ? "Regular" : "Gen_\u00e9");
			}
		}
		CmapTable cmap = new CmapTable();
		cmap.addCMap((short) 3, (short) 1, cmap4);
		TrueTypeFont font = new TrueTypeFont();
		font.addTable(head);
		font.addTable(hmtx);
		font.addTable(name);
		font.addTable(cmap);
		font.addTable(hhea);
		font.addTable(glyf);
		font.addTable(loca);
		font.addTable(maxp);
		font.addTable(new PostTable());
		font.addTable(new OS2Table());
		return font.writeFont();
	}

	@Test
	public void writtenFontLoadsWithTheGlyphOutlines() throws Exception {
		GlyfConversionMap map = new GlyfConversionMap();
		GeneralPath square = new GeneralPath(new Rectangle2D.Double(0.125, 0, 0.5, 0.5));
		GeneralPath oval = new GeneralPath(new Ellipse2D.Double(0.25, -0.125, 0.5, 0.75));
		map.add('A', square, 0.75);
		map.add('o', oval, 0.875);
		map.ensureMissingCharExists();
		byte[] data = writeFont(map, 'z');

		// directory sorted by tag, table checksums, whole file sums to the magic number
		ByteBuffer b = ByteBuffer.wrap(data);
		int numTables = b.getShort(4);
		assertEquals(10, numTables);
		// searchRange is 16 times the largest power of two not above 10: 16 × 8 = 128.
		assertEquals(128, b.getShort(6));
		String lastTag = "";
		int cmap = 0;
		for (int t = 0; t < numTables; t++) {
			String tag = new String(data, 12 + 16 * t, 4, "US-ASCII");
			assertTrue(tag.compareTo(lastTag) > 0);
			lastTag = tag;
			int off = b.getInt(20 + 16 * t);
			// The first encoding record's offset sits 8 bytes into cmap; added to the table
			// offset, it gives the format 4 subtable.
			cmap = tag.equals("cmap") ? off + b.getInt(off + 8) : cmap;
			assertEquals(0, off % 4);
			// The loop also sums head's checkSumAdjustment at offset 8, so starting from its
			// negation leaves it out.
			int sum = tag.equals("head") ? -b.getInt(off + 8) : 0;
			for (int i = 0; i < b.getInt(24 + 16 * t); i++) {
				// Each byte lands in its place in a big-endian 32-bit word; bytes past the length
				// count as zero.
				sum += (data[off + i] & 0xFF) << (24 - 8 * (i & 3));
			}
			assertEquals(tag, b.getInt(16 + 16 * t), sum);
		}
		// format 4 end codes ascending, unsigned, up to 0xFFFF
		int segCount = b.getShort(cmap + 6) / 2;
		for (int i = 0; i < segCount; i++) {
			// endCode starts 14 bytes into the subtable, so the previous entry is at 12 + 2i; the
			// first one only needs to exceed -1.
			assertTrue((b.getShort(cmap + 14 + 2 * i) & 0xFFFF) > (i == 0 ? -1 : b.getShort(cmap + 12 + 2 * i) & 0xFFFF));
		}
		assertEquals(-1, b.getShort(cmap + 12 + 2 * segCount));
		int sum = 0;
		for (int i = 0; i < data.length; i += 4) {
			sum += b.getInt(i);
		}
		// All 32-bit words of the file, the head adjustment included, must sum to the TrueType
		// constant 0xB1B0AFBA.
		assertEquals(0xB1B0AFBA, sum);

		Font font = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(data)).deriveFont(4096f);
		assertEquals("Gen_\u00e9", font.getFamily());
		// No transform and fractional metrics on, so advances are not rounded.
		FontRenderContext frc = new FontRenderContext(null, false, true);
		GlyphVector gv = font.createGlyphVector(frc, "Aoz");
		// The square 0.125..0.625 by 0..0.5 em scales to x 512..2560 and, with y flipped, to
		// -2048..0.
		assertBounds(new Rectangle2D.Double(512, -2048, 2048, 2048), gv.getGlyphOutline(0).getBounds2D());
		// The oval starts after A's advance of 0.75 × 4096 = 3072, and y -0.125..0.625 becomes
		// -2560..512.
		assertBounds(new Rectangle2D.Double(1024 + 3072, -2560, 2048, 3072), gv.getGlyphOutline(1).getBounds2D());
		assertEquals(3072 + 3584, gv.getGlyphPosition(2).getX(), 1);
		// 'z' reaches the glyph writeFont never sets, so it has no outline.
		assertTrue(gv.getGlyphOutline(2).getBounds2D().isEmpty());
	}

	@Test
	public void emptyGlyphsGetAFillerAndWriteWithoutContours() {
		GlyfConversionMap map = new GlyfConversionMap();
		map.add('\0', new GeneralPath(), 0.5);
		map.add(' ', new GeneralPath(), 0.25);
		// Even with two empty outlines, ensureMissingCharExists returns true and adds a third
		// entry.
		assertTrue(map.ensureMissingCharExists());
		assertEquals(3, map.size());
		assertEquals(4, map.getMaxPointNum());
		// A glyph with zero contours writes no bytes.
		assertEquals(0, new GlyfSimpleDyn(0).toByteBuffer().remaining());
	}

	private static void assertBounds(Rectangle2D expected, Rectangle2D actual) {
		assertEquals(expected.getMinX(), actual.getMinX(), 1);
		assertEquals(expected.getMinY(), actual.getMinY(), 1);
		assertEquals(expected.getMaxX(), actual.getMaxX(), 1);
		assertEquals(expected.getMaxY(), actual.getMaxY(), 1);
	}

	@Test
	public void cubicSplitsIntoQuadraticsWithinTheError() {
		// The control points cross, giving an S curve that one quadratic cannot follow within
		// 0.01.
		double[] c = { 0, 0, 1, 2, 0, -1, 1, 1 };
		double maxError = 0.01;
		CubicBezierCurve cubic = new CubicBezierCurve(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7]);
		List<QuadraticBezierCurve> quads = cubic.toListOfQuadraticApproximation(maxError);
		assertTrue(quads.size() > 1);
		double[] last = { 0, 0 };
		double worst = 0;
		for (QuadraticBezierCurve q : quads) {
			double[] x = q.getX(), y = q.getY();
			// Each piece must start where the last one ended, and the first at the cubic's start
			// (0,0).
			assertEquals(last[0], x[0], 1e-12);
			assertEquals(last[1], y[0], 1e-12);
			last = new double[] { x[2], y[2] };
			for (double s = 0; s <= 1; s += 0.05) {
				double qx = (1 - s) * (1 - s) * x[0] + 2 * s * (1 - s) * x[1] + s * s * x[2];
				double qy = (1 - s) * (1 - s) * y[0] + 2 * s * (1 - s) * y[1] + s * s * y[2];
				double nearest = Double.MAX_VALUE;
				// The nearest of 20001 samples on the cubic can only overestimate the true
				// distance, and the 2% margin on the final check leaves room for that.
				for (int i = 0; i <= 20000; i++) {
					double t = i / 20000.0, u = 1 - t;
					double cx = u * u * u * c[0] + 3 * u * u * t * c[2] + 3 * u * t * t * c[4] + t * t * t * c[6];
					double cy = u * u * u * c[1] + 3 * u * u * t * c[3] + 3 * u * t * t * c[5] + t * t * t * c[7];
					nearest = Math.min(nearest, Math.hypot(cx - qx, cy - qy));
				}
				worst = Math.max(worst, nearest);
			}
		}
		assertEquals(1, last[0], 1e-12);
		assertEquals(1, last[1], 1e-12);
		assertTrue("error " + worst, worst <= maxError * 1.02);
	}
}
