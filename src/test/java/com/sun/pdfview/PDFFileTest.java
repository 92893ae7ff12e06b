/*
 * Opens PDFs through PDFMainParser, either built in memory by PdfBuilder or read from fixtures
 * under /pdf/ on the test classpath. It checks page-tree inheritance, boxes and rotation,
 * decryption of strings and streams, and stream filter decoding. checkPages and firstPageContent
 * hold the checks shared by fixtures with one layout: two pages, a /Test string in the catalog and
 * a known first content stream.
 */
package com.sun.pdfview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import inet.PDFMainParser;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.Deflater;

import org.junit.Test;

/**
 * Opening files: cross-reference tables and streams, object streams, the page tree, encryption,
 * filters and linearized files.
 */
public class PDFFileTest {

	static File resource(String name) throws Exception {
		// new File(URI) takes only file: URIs, so the fixtures must sit in a directory rather than
		// a jar.
		return new File(PDFFileTest.class.getResource("/pdf/" + name).toURI());
	}

	/** Pages of the fixtures: an inherited media box and rotation, a crop box on page 2. */
	private static void checkPages(PDFFile file) throws Exception {
		assertEquals(2, file.getNumPages());
		PDFPage first = file.getPage(0);
		assertEquals(new Rectangle2D.Float(0, 0, 300, 200), first.getBBox());
		assertEquals(0, first.getRotation());
		PDFPage second = file.getPage(1);
		// The crop box takes precedence over the inherited media box.
		assertEquals(new Rectangle2D.Float(10, 20, 100, 200), second.getBBox());
		assertEquals(90, second.getRotation());
		// A 90 rotation swaps the sizes: the 100 x 200 box reads 200 wide and 100 high.
		assertEquals(200, second.getWidth(), 0);
		assertEquals(100, second.getHeight(), 0);
		assertEquals(1, second.getPageIndex());
	}

	private static String firstPageContent(PDFFile file) throws Exception {
		// Takes the root /Pages' first kid as the page itself.
		PDFObject page = file.getRoot().getDictRef("Pages").getDictRef("Kids").getAt(0);
		// Latin-1 keeps one char per byte. trim drops the whitespace around the operators.
		return new String(page.getDictRef("Contents").getStream(), "ISO-8859-1").trim();
	}

	@Test
	public void classicTableAndPageTree() throws Exception {
		PdfBuilder b = new PdfBuilder();
		// The rotations -270 and 450 both normalise to 90. The reversed media box on page 2 is
		// overridden by its crop box.
		b.addPage("/MediaBox [0 0 300 200] /Rotate -270");
		b.addPage("/MediaBox [300 200 0 0] /CropBox [10 20 110 220] /Rotate 450");
		PDFFile file = PDFMainParser.parseFile(b.write(), false, false);
		assertEquals(2, file.getNumPages());
		assertEquals(90, file.getPage(0).getRotation());
		assertEquals(new Rectangle2D.Float(10, 20, 100, 200), file.getPage(1).getBBox());
		assertEquals(90, file.getPage(1).getRotation());
	}

	@Test
	public void xrefStreamWithObjectStream() throws Exception {
		PDFFile file = PDFMainParser.parseFile(resource("objstm.pdf"), false, false);
		checkPages(file);
		assertEquals("A secret string", file.getRoot().getDictRef("Test").getStringValue());
		assertEquals("BT /F1 12 Tf 20 40 Td (Secret page one) Tj ET", firstPageContent(file));
	}

	@Test
	public void encryptedFilesDecryptStringsAndStreams() throws Exception {
		for (String name : new String[] { "rc4-40.pdf", "rc4-40-r3.pdf", "rc4-128.pdf", "aes-128.pdf" }) {
			// The fixtures are opened with the user password "user".
			PDFFile file = PDFMainParser.parseFile(resource(name), false, false, "user");
			assertNotNull(name, file.getDecrypter());
			assertEquals(name, "A secret string", file.getRoot().getDictRef("Test").getStringValue());
			assertEquals(name, "BT /F1 12 Tf 20 40 Td (Secret page one) Tj ET", firstPageContent(file));
			checkPages(file);
		}
	}

	/** Permissions written as an unsigned number, as ghostscript writes them. */
	@Test
	public void unsignedPermissions() throws Exception {
		// 4294967292 is 2^32 - 4, the unsigned form of -4. It is 8 characters longer, so the
		// startxref offset moves from 894 to 902.
		String pdf = new String(Files.readAllBytes(resource("rc4-128.pdf").toPath()), "ISO-8859-1")
				.replace("/P -4 ", "/P 4294967292 ").replace("startxref\n894", "startxref\n902");
		File file = File.createTempFile("test", ".pdf");
		file.deleteOnExit();
		Files.write(file.toPath(), pdf.getBytes("ISO-8859-1"));
		assertEquals("BT /F1 12 Tf 20 40 Td (Secret page one) Tj ET",
				firstPageContent(PDFMainParser.parseFile(file, false, false, "user")));
	}

	@Test
	public void linearizedFileWithHintTable() throws Exception {
		PDFFile file = PDFMainParser.parseFile(resource("linear.pdf"), true, false);
		checkPages(file);
		assertEquals("A secret string", file.getRoot().getDictRef("Test").getStringValue());
	}

	@Test
	public void filters() throws Exception {
		// PNG predictor rows (Up and Sub) under FlateDecode
		byte[] rows = { 2, 1, 2, 3, 2, 1, 1, 1, 1, 9, 9, 9 };
		Deflater deflater = new Deflater();
		deflater.setInput(rows);
		deflater.finish();
		byte[] buf = new byte[100];
		int n = deflater.deflate(buf);
		ByteArrayOutputStream flate = new ByteArrayOutputStream();
		flate.write(buf, 0, n);
		PdfBuilder b = new PdfBuilder();
		int fl = b.addStream("/Filter /FlateDecode /DecodeParms << /Predictor 12 /Columns 3 >>", flate.toByteArray());
		// After hex decoding, run length 02 copies the 3 bytes ABC, FE repeats Z 257 - 254 = 3
		// times, and 80 ends the data.
		int rl = b.addStream("/Filter [/ASCIIHexDecode /RunLengthDecode]", "02414243FE5A80>");
		int a85 = b.addStream("/Filter /ASCII85Decode", "9jqo^~>");
		// Reading this stream is expected to throw PDFParseException.
		int bad = b.addStream("/Filter /JBIG2Decode", "xx");
		b.catalog("/Fl " + fl + " 0 R /RL " + rl + " 0 R /A85 " + a85 + " 0 R /Bad " + bad + " 0 R");
		PDFObject root = PDFMainParser.parseFile(b.write(), false, false).getRoot();
		assertArrayEquals(new byte[] { 1, 2, 3, 2, 3, 4, 9, 18, 27 }, root.getDictRef("Fl").getStream());
		assertEquals("ABCZZZ", new String(root.getDictRef("RL").getStream(), "ISO-8859-1"));
		assertEquals("Man ", new String(root.getDictRef("A85").getStream(), "ISO-8859-1"));
		try {
			root.getDictRef("Bad").getStream();
			fail("unsupported filter");
		} catch (PDFParseException expected) {
		}
	}
}
