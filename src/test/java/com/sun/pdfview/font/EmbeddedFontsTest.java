package com.sun.pdfview.font;

import static org.junit.Assert.assertEquals;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFPageTest;
import com.sun.pdfview.PdfBuilder;

import inet.PDFMainParser;
import inet.elements.PDFText;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Pages whose text is drawn with embedded Type 1 and CFF programs: the glyphs have the program's
 * outlines (an "O" 100 points high spans x 13.8 to 84.2, y 17.7 to 94.1, with an unpainted
 * counter; a monospaced Java font, which the fonts fall back to, draws a narrower one), and the
 * text is recorded.
 */
public class EmbeddedFontsTest {

	/**
	 * Opaque black and white in ARGB, as getRGB returns them.
	 */
	private static final int INK = 0xff000000;
	private static final int PAPER = 0xffffffff;

	private static byte[] fixture(String name) throws Exception {
		return Files.readAllBytes(Paths.get(EmbeddedFontsTest.class.getResource("/fonts/" + name).toURI()));
	}

	/** A page width x 120 showing text with font F1 at size 100, at 10 20. */
	private static PDFPage page(PdfBuilder b, int font, String text, int width) throws Exception {
		// With the image the size of the media box, one pixel is one point. Image rows run
		// downwards, so the baseline at y 20 lies at about row 100.
		b.addPage("[0 0 " + width + " 120]", "<< /Font << /F1 " + font + " 0 R >> >>", "BT /F1 100 Tf 10 20 Td " + text + " Tj ET");
		return PDFMainParser.parseFile(b.write(), false, false).getPage(0);
	}

	/**
	 * dx moves the checks right for an O drawn after other glyphs. Row 64 lies about 36 points
	 * above the baseline, within the ring's height.
	 */
	private static void assertO(BufferedImage image, int dx) {
		assertEquals(INK, image.getRGB(dx + 17, 64));      // left of the ring
		assertEquals(INK, image.getRGB(dx + 82, 64));      // right of the ring
		assertEquals(PAPER, image.getRGB(dx + 49, 64));    // counter
		assertEquals(PAPER, image.getRGB(dx + 12, 64));    // left side bearing
	}

	private static String text(PDFPage page) {
		return ((PDFText) page.getObjectList().getList().get(0)).getText();
	}

	@Test
	public void type1AndType1CPrograms() throws Exception {
		PdfBuilder b = new PdfBuilder();
		// /Length1 and /Length2 give the sizes of the program's clear-text and encrypted parts and
		// must match the fixture.
		int file = b.addStream("/Length1 657 /Length2 1080 /Length3 0", fixture("tiny-type1.pfa"));
		// Code 79 is O, and its width of 778 gives 77.8 points at size 100.
		int font = b.add("<< /Type /Font /Subtype /Type1 /BaseFont /TinyType1 /FirstChar 79 /LastChar 79 /Widths [778]"
				+ " /FontDescriptor << /FontName /TinyType1 /Flags 5 /FontFile " + file + " 0 R >> >>");
		PDFPage page = page(b, font, "(O)", 120);
		assertO(PDFPageTest.render(page, 120, 120), 0);
		assertEquals("O", text(page));

		// A fresh builder is needed, because page() always returns the first page of the file.
		b = new PdfBuilder();
		file = b.addStream("/Subtype /Type1C", fixture("tiny-type1c.cff"));
		font = b.add("<< /Type /Font /Subtype /Type1 /BaseFont /TinyCFF /FirstChar 79 /LastChar 79 /Widths [778]"
				+ " /FontDescriptor << /FontName /TinyCFF /Flags 5 /FontFile3 " + file + " 0 R >> >>");
		page = page(b, font, "(O)", 120);
		assertO(PDFPageTest.render(page, 120, 120), 0);
		assertEquals("O", text(page));
	}

	@Test
	public void cidKeyedCffWithTwoFontDicts() throws Exception {
		PdfBuilder b = new PdfBuilder();
		int file = b.addStream("/Subtype /CIDFontType0C", fixture("tiny-cid.cff"));
		int toUnicode = b.addStream("", "1 begincodespacerange <0000> <FFFF> endcodespacerange "
				+ "2 beginbfchar <0022> <0048> <03E8> <004F> endbfchar");
		// With Identity-H the two-byte codes are the CIDs: 34 (H, width 722) and 1000 (O, width
		// 778).
		int font = b.add("<< /Type /Font /Subtype /Type0 /BaseFont /TinyCID /Encoding /Identity-H /ToUnicode "
				+ toUnicode + " 0 R /DescendantFonts [<< /Type /Font /Subtype /CIDFontType0 /BaseFont /TinyCID"
				+ " /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> /W [34 [722] 1000 [778]]"
				+ " /FontDescriptor << /FontName /TinyCID /Flags 5 /FontFile3 " + file + " 0 R >> >>] >>");
		// an H (font dict 0, 72.2 wide) and an O (font dict 1)
		PDFPage page = page(b, font, "<002203E8>", 200);
		BufferedImage image = PDFPageTest.render(page, 200, 120);
		assertEquals(INK, image.getRGB(20, 60));             // the H's left stem
		assertEquals(PAPER, image.getRGB(40, 30));           // between its stems
		// The O starts after the H's advance of 722 / 1000 × 100 = 72.2 points.
		assertO(image, 72);
		assertEquals("HO", text(page));
	}

	/**
	 * CIDs of an OpenType program with a name-keyed CFF are glyph ids; a font none of whose CIDs
	 * has a glyph keeps its text.
	 */
	@Test
	public void cidFontType0WithOpenTypeProgram() throws Exception {
		PdfBuilder b = new PdfBuilder();
		String cidFont = "/DescendantFonts [<< /Type /Font /Subtype /CIDFontType0 /BaseFont /TinyCFF /CIDSystemInfo"
				+ " << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> /W [5 [778]] /FontDescriptor << /FontName"
				+ " /TinyCFF /Flags 5 /FontFile3 " + b.addStream("/Subtype /OpenType", fixture("tiny-cff.otf")) + " 0 R >> >>] >>";
		int o = b.add("<< /Type /Font /Subtype /Type0 /BaseFont /TinyCFF /Encoding /Identity-H " + cidFont);
		// This font shares the descendant font, and its ToUnicode gives CID 9, which has no glyph,
		// the text A.
		int none = b.add("<< /Type /Font /Subtype /Type0 /BaseFont /TinyCFF /Encoding /Identity-H /ToUnicode "
				+ b.addStream("", "1 begincodespacerange <0000> <FFFF> endcodespacerange 1 beginbfchar <0009> <0041> endbfchar")
				+ " 0 R " + cidFont);
		b.addPage("[0 0 120 120]", "<< /Font << /F1 " + o + " 0 R >> >>", "BT /F1 100 Tf 10 20 Td <0005> Tj ET");
		b.addPage("[0 0 120 120]", "<< /Font << /F1 " + none + " 0 R >> >>", "BT /F1 100 Tf 10 20 Td <0009> Tj ET");
		PDFFile file = PDFMainParser.parseFile(b.write(), false, false);
		assertO(PDFPageTest.render(file.getPage(0), 120, 120), 0);     // glyph 5 is the O
		// The glyphless CID still yields one text element.
		assertEquals(1, file.getPage(1).getObjectList().getList().size());
	}
}
