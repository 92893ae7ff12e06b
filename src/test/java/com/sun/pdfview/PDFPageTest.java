package com.sun.pdfview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import inet.PDFMainParser;
import inet.PDFObjectList;
import inet.elements.DrawableElement;
import inet.elements.IPDFClip;
import inet.elements.ImagePDF;
import inet.elements.PDFShape;
import inet.elements.PDFText;

import java.awt.Color;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import org.junit.Test;

/**
 * Parsing, rendering and recording the elements of pages.
 */
public class PDFPageTest {

	/** Waits for the end of a rendering and keeps its last flags. */
	public static class Observer implements ImageObserver {
		int flags;

		public synchronized boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
			if ((infoflags & (ALLBITS | ERROR | ABORT)) != 0) {
				flags = infoflags;
				notifyAll();
				return false;
			}
			return true;
		}

		synchronized int await() throws InterruptedException {
			while (flags == 0) {
				wait();
			}
			return flags;
		}
	}

	public static BufferedImage render(PDFPage page, int width, int height) throws Exception {
		Observer observer = new Observer();
		BufferedImage image = (BufferedImage) page.getImage(width, height, null, observer);
		assertEquals(ImageObserver.ALLBITS, observer.await());
		return image;
	}

	private static final String CONTENT =
			"1 0 0 rg 10 10 50 30 re f "                      // red rectangle
			+ "0 0 1 RG 4 w 70 20 m 120 20 l S "               // blue line
			+ "q 130 0 40 100 re W n 0 1 0 rg 100 10 100 20 re f Q " // green, clipped to 130..170
			+ "q 40 0 0 40 10 50 cm /Im1 Do Q "                // image XObject
			+ "q 20 0 0 20 150 60 cm BI /W 1 /H 1 /CS /RGB /BPC 8 ID \u00ff\u00ff\u0000 EI Q " // yellow inline image
			+ "0 g BT /F1 10 Tf 60 80 Td (Hi there) Tj ET";

	static PDFPage page(String mediaBox, String extra) throws Exception {
		PdfBuilder b = new PdfBuilder();
		int font = b.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		int image = b.addStream("/Type /XObject /Subtype /Image /Width 2 /Height 1 /ColorSpace /DeviceGray /BitsPerComponent 8",
				new byte[] { 0, (byte) 128 });
		int content = b.addStream("", CONTENT);
		b.addPage("/MediaBox " + mediaBox + " /Contents " + content + " 0 R " + extra + " /Resources << /Font << /F1 "
				+ font + " 0 R >> /XObject << /Im1 " + image + " 0 R >> >>");
		return PDFMainParser.parseFile(b.write(), false, false).getPage(0);
	}

	@Test
	public void renderedImageShowsTheContent() throws Exception {
		BufferedImage image = render(page("[0 0 200 100]", ""), 400, 200);
		assertEquals(Color.RED.getRGB(), image.getRGB(60, 150));
		assertEquals(Color.BLUE.getRGB(), image.getRGB(180, 160));
		assertEquals(Color.GREEN.getRGB(), image.getRGB(300, 150));
		assertEquals(Color.WHITE.getRGB(), image.getRGB(240, 150)); // clipped away
		assertEquals(Color.BLACK.getRGB(), image.getRGB(30, 60));   // left image pixel
		assertEquals(new Color(128, 128, 128).getRGB(), image.getRGB(80, 60));
		assertEquals(Color.YELLOW.getRGB(), image.getRGB(320, 60));
		assertEquals(Color.WHITE.getRGB(), image.getRGB(390, 10));
	}

	@Test
	public void rotatedPage() throws Exception {
		PDFPage page = page("[0 0 200 100]", "/Rotate 90");
		assertEquals(100, page.getWidth(), 0);
		BufferedImage image = render(page, 100, 200);
		// the red rectangle (10..60, 10..40) lies along the top left edge after a quarter turn
		assertEquals(Color.RED.getRGB(), image.getRGB(25, 30));
		assertEquals(Color.WHITE.getRGB(), image.getRGB(25, 5));
	}

	@Test
	public void stopAbortsTheRendering() throws Exception {
		StringBuilder content = new StringBuilder();
		for (int i = 0; i < 50000; i++) {
			content.append(i % 200).append(" 10 1 1 re f ");
		}
		PdfBuilder b = new PdfBuilder();
		b.addPage("[0 0 200 100]", "<< >>", content.toString());
		final PDFPage page = PDFMainParser.parseFile(b.write(), false, false).getPage(0);
		Observer observer = new Observer() {
			@Override
			public synchronized boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
				if ((infoflags & SOMEBITS) != 0) {
					page.stop(200, 100, null);
				}
				return super.imageUpdate(img, infoflags, x, y, width, height);
			}
		};
		page.getImage(200, 100, null, observer);
		assertEquals(ImageObserver.ABORT, observer.await());
	}

	@Test
	public void elementsOfThePage() throws Exception {
		PDFObjectList list = page("[0 0 200 100]", "").getObjectList();
		List<DrawableElement> elements = list.getList();
		PDFShape red = (PDFShape) elements.get(0);
		assertEquals(new Rectangle2D.Double(10, 60, 50, 30), red.getBounds());
		assertEquals(Color.RED, red.getFillPaint());
		assertNull(red.getStrokePaint());
		PDFShape line = (PDFShape) elements.get(1);
		assertEquals(Color.BLUE, line.getStrokePaint());
		assertEquals(4, line.getStroke().getLineWidth(), 0);

		// elements before the clip, under the clip, and after the restore
		List<IPDFClip> clips = list.getClips();
		assertEquals(2, clips.size());
		assertNull(clips.get(0).getBounds());
		assertEquals(new Rectangle2D.Double(130, 0, 40, 100), clips.get(1).getBounds());
		assertEquals(1, clips.get(1).getElementCount());
		assertEquals(Color.GREEN, clips.get(1).getElements().get(0).getFillPaint());

		ImagePDF image = (ImagePDF) find(elements, ImagePDF.class, 0);
		assertEquals(new Rectangle2D.Double(10, 10, 40, 40), image.getBounds());
		ImagePDF inline = (ImagePDF) find(elements, ImagePDF.class, 1);
		assertEquals(new Rectangle2D.Double(150, 20, 20, 20), inline.getBounds());
		PDFText text = (PDFText) find(elements, PDFText.class, 0);
		assertEquals("Hi there", text.getText());
		assertEquals(60, text.getX(), 0.01);
		assertEquals(20, text.getY(), 0.01);
		assertTrue(text.getTextWidth() > 25);
		assertNotNull(text.getFontInfo());
	}

	@Test
	public void displacementsOfTextShownInOneBlock() throws Exception {
		PdfBuilder b = new PdfBuilder();
		int font = b.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		// codes 1 and 2 stand for two chars each
		int ligatures = b.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /ToUnicode " + b.addStream("",
				"1 begincodespacerange <00> <FF> endcodespacerange 2 beginbfchar <01> <00660069> <02> <00660066> endbfchar")
				+ " 0 R >>");
		b.addPage("[0 0 200 100]", "<< /Font << /F1 " + font + " 0 R /F2 " + ligatures + " 0 R >> >>",
				"BT /F1 10 Tf 10 10 Td [(A) -200] TJ [(B) 100 (C)] TJ ET BT /F1 10 Tf [(D)] TJ ET"
						+ " BT /F1 10 Tf 10 50 Td [(E) 200] TJ [(F) 0] TJ (G) Tj ET BT /F2 10 Tf 10 70 Td [<01> -100 <02>] TJ ET"
						+ " BT /F1 10 Tf 0 1 -1 0 150 50 Tm (R) Tj ET");
		List<DrawableElement> elements = PDFMainParser.parseFile(b.write(), false, false).getPage(0).getObjectList().getList();
		PDFText text = (PDFText) elements.get(0);
		assertEquals("ABC", text.getText());
		assertArrayEquals(new double[] { 0, 2, -1, 0 }, text.getKerningArray(), 1e-9);
		assertNull(((PDFText) elements.get(1)).getKerningArray());
		// a displacement of -2 at a join, and a string shown without displacements in the same block
		assertEquals("EFG", ((PDFText) elements.get(2)).getText());
		assertArrayEquals(new double[] { 0, -2, 0, 0 }, ((PDFText) elements.get(2)).getKerningArray(), 1e-9);
		// the displacement before the second code goes with the chars that code stands for
		assertEquals("fiff", ((PDFText) elements.get(3)).getText());
		assertArrayEquals(new double[] { 0, 0, 0, 1, 0 }, ((PDFText) elements.get(3)).getKerningArray(), 1e-9);
		// text running up the page
		assertEquals(-Math.PI / 2, elements.get(4).getRotation(), 1e-9);
	}

	@Test
	public void textElementPerLineAndFontAfterARendering() throws Exception {
		PdfBuilder b = new PdfBuilder();
		int f1 = b.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		int f2 = b.add("<< /Type /Font /Subtype /Type1 /BaseFont /Times-Bold >>");
		b.addPage("[0 0 400 300]", "<< /Font << /F1 " + f1 + " 0 R /F2 " + f2 + " 0 R >> >>",
				"BT /F1 20 Tf 50 250 Td (Hello World) Tj 0 -40 Td /F2 12 Tf (Second line) Tj ET");
		PDFPage page = PDFMainParser.parseFile(b.write(), false, false).getPage(0);
		render(page, 600, 450);
		List<DrawableElement> elements = page.getObjectList().getList();
		assertEquals(2, elements.size()); // one element per line and font, as without the rendering
		PDFText first = (PDFText) elements.get(0);
		PDFText second = (PDFText) elements.get(1);
		assertEquals("Hello World", first.getText());
		assertEquals(50, first.getX(), 0.01);
		assertEquals(50, first.getY(), 0.01);
		assertEquals("Second line", second.getText());
		assertEquals(50, second.getX(), 0.01);
		assertEquals(90, second.getY(), 0.01);
		assertEquals("Times Bold", second.getFontInfo().getFontName());
		assertEquals(12, second.getFontSize(), 0);
	}

	private static DrawableElement find(List<DrawableElement> elements, Class<?> type, int index) {
		for (DrawableElement e : elements) {
			if (type.isInstance(e) && index-- == 0) {
				return e;
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	@Test
	public void elementsWrittenAndReadBack() throws Exception {
		List<DrawableElement> elements = page("[0 0 200 100]", "").getObjectList().getList();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBoolean(false);
		out.writeInt(0);
		out.writeInt(elements.size());
		for (DrawableElement e : elements) {
			out.writeInt(e.getType().ordinal() + 1);
			e.writeElement(out);
		}
		List<DrawableElement> read = PDFObjectList.readObjectList(
				new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), false).getList();
		assertEquals(elements.size(), read.size());
		for (int i = 0; i < read.size(); i++) {
			assertTrue(elements.get(i) + " read back", read.get(i).compare(elements.get(i), false));
			read.get(i).printProperties();
		}
	}
}
