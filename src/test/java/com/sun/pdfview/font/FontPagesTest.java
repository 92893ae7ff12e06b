package com.sun.pdfview.font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFObject;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFPageTest;
import com.sun.pdfview.PdfBuilder;
import com.sun.pdfview.font.otf.OTFBasedOnAwt;
import com.sun.pdfview.font.otf.OTFPool;
import com.sun.pdfview.font.ttf.FontGenerationListener;

import inet.PDFMainParser;
import inet.elements.DrawableElement;
import inet.elements.PDFText;

import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Pages whose text uses each kind of font: the recorded text, its widths and font type, and ink
 * where the text is drawn.
 */
public class FontPagesTest {

    /** A DejaVu Sans subset without name table whose (3,0) cmap maps 0xF000 + i to glyph i. */
    private static byte[] dejaVu() throws Exception {
        InputStream in = FontPagesTest.class.getResourceAsStream("/fonts/dejavu-sym.ttf");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Codes of the subset: 1 space, 2 H, 3 W, 4 d, 5 e, 6 l, 7 o, 8 r. */
    private static final String WIDTHS = "[318 752 989 635 615 278 612 411]";

    private static String toUnicode(String range, String entries) {
        return "/CIDInit /ProcSet findresource begin 12 dict begin begincmap /CMapName /T def\n1 begincodespacerange\n"
                + range + "\nendcodespacerange\n8 beginbfchar\n" + entries + "endbfchar\nendcmap end end\n";
    }

    private static String entries(String digits) {
        String letters = " HWdelor";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append('<').append(digits).append(i + 1).append("> <00").append(Integer.toHexString(letters.charAt(i)))
                    .append(">\n");
        }
        return sb.toString();
    }

    private static int page(PdfBuilder b, String font, String show) {
        int f = b.add(font);
        return b.addPage("[0 0 200 60]", "<< /Font << /F1 " + f + " 0 R >> >>", "BT /F1 24 Tf 20 20 Td " + show + " Tj ET");
    }

    @Test
    public void textOfEachKindOfFont() throws Exception {
        PdfBuilder b = new PdfBuilder();
        int program = b.addStream("/Length1 832", dejaVu());
        int descriptor = b.add("<< /Type /FontDescriptor /FontName /ABCDEF+DejaVuSans /Flags 4 /Ascent 760"
                + " /Descent -240 /ItalicAngle 0 /FontBBox [-1021 -463 1793 1232] /FontFile2 " + program + " 0 R >>");
        int simpleMap = b.addStream("", toUnicode("<00> <FF>", entries("0")));
        int cidMap = b.addStream("", toUnicode("<0000> <FFFF>", entries("000")));
        int type3H = b.addStream("", "800 0 d0 50 0 100 700 re 550 0 100 700 re 100 300 500 100 re f");
        int type3I = b.addStream("", "400 0 d0 150 0 100 500 re f 150 600 100 100 re f");
        page(b, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>", "(Hello)");
        page(b, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding << /BaseEncoding /WinAnsiEncoding"
                + " /Differences [1 /H /e /l /o 128 /Adieresis] >> >>", "<010203030480>");
        page(b, "<< /Type /Font /Subtype /TrueType /BaseFont /ABCDEF+DejaVuSans /FirstChar 1 /LastChar 8 /Widths "
                + WIDTHS + " /FontDescriptor " + descriptor + " 0 R /ToUnicode " + simpleMap + " 0 R >>", "<0205060607>");
        page(b, "<< /Type /Font /Subtype /Type0 /BaseFont /ABCDEF+DejaVuSans /Encoding /Identity-H /ToUnicode " + cidMap
                + " 0 R /DescendantFonts [<< /Type /Font /Subtype /CIDFontType2 /BaseFont /ABCDEF+DejaVuSans"
                + " /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> /FontDescriptor "
                + descriptor + " 0 R /W [1 " + WIDTHS + "] /CIDToGIDMap /Identity >>] >>", "<00030007000800060004>");
        // no ToUnicode: CIDs 0x29 and 0x4A of Adobe-Japan1 are H and i
        page(b, "<< /Type /Font /Subtype /Type0 /BaseFont /KozMinPr6N-Regular /Encoding /Identity-H /DescendantFonts"
                + " [<< /Type /Font /Subtype /CIDFontType0 /BaseFont /KozMinPr6N-Regular /CIDSystemInfo << /Registry (Adobe)"
                + " /Ordering (Japan1) /Supplement 6 >> /DW 500 /FontDescriptor << /Type /FontDescriptor"
                + " /FontName /KozMinPr6N-Regular /Flags 6 /Ascent 880 /Descent -120 >> >>] >>", "<0029004A>");
        page(b, "<< /Type /Font /Subtype /Type1 /BaseFont /Symbol >>", "(abg)");
        // a descriptor without /FontName
        page(b, "<< /Type /Font /Subtype /Type1 /BaseFont /Arial /FontDescriptor << /Flags 32 >> >>", "(Hi)");
        page(b, "<< /Type /Font /Subtype /Type3 /FontMatrix [0.001 0 0 0.001 0 0] /FontBBox [0 0 800 700]"
                + " /CharProcs << /H " + type3H + " 0 R /i " + type3I + " 0 R >> /Encoding << /Differences [1 /H /i] >>"
                + " /FirstChar 1 /LastChar 2 /Widths [800 400] >>", "<0102>");
        String[] texts = { "Hello", "Hello\u00c4", "Hello", "World", "Hi", "\u03b1\u03b2\u03b3", "Hi", "Hi" };
        PDFFont.Subtype[] types = { PDFFont.Subtype.Type1, PDFFont.Subtype.Type1, PDFFont.Subtype.TrueType,
                PDFFont.Subtype.Type0, PDFFont.Subtype.Type0, PDFFont.Subtype.Type1, PDFFont.Subtype.Type1,
                PDFFont.Subtype.Type3 };
        // the text widths the fonts give: /Widths, /W, /DW and the Type 3 /Widths through /FontMatrix
        double[] widths = { -1, -1, 2535, 2925, 1000, -1, -1, 1200 };

        PDFFile file = PDFMainParser.parseFile(b.write(), false, false);
        for (int i = 0; i < texts.length; i++) {
            PDFPage page = file.getPage(i);
            StringBuilder text = new StringBuilder();
            double width = 0;
            Rectangle2D bounds = null;
            for (DrawableElement e : page.getObjectList().getList()) {
                if (e instanceof PDFText) {
                    PDFText t = (PDFText) e;
                    text.append(t.getText());
                    for (double w : t.getCharacterWidths()) {
                        width += w;
                    }
                    bounds = new Rectangle2D.Double();
                    bounds.setFrameFromDiagonal(t.getBounds().getMinX(), t.getBounds().getMinY(), t.getBounds().getMaxX(),
                            t.getBounds().getMaxY());
                    assertEquals(types[i], t.getFontInfo().getType());
                }
            }
            assertEquals("page " + i, texts[i], text.toString());
            if (widths[i] > 0) {
                assertEquals("page " + i, widths[i] * 24 / 1000, width, 0.01);
            }
            assertTrue("ink of page " + i, dark(PDFPageTest.render(page, 200, 60), bounds) > 20);
        }
    }

    /** Both lines read the same: extracted text has none of the private-use codes the AWT font gives glyphs. */
    @Test
    public void sameTextOnEveryLine() throws Exception {
        PdfBuilder b = new PdfBuilder();
        int descriptor = b.add("<< /Type /FontDescriptor /FontName /ABCDEF+DejaVuSans /Flags 4 /Ascent 760"
                + " /Descent -240 /FontFile2 " + b.addStream("", dejaVu()) + " 0 R >>");
        String twoLines = "BT /F1 12 Tf 20 40 Td X Tj 0 -20 Td X Tj ET";
        b.addPage("[0 0 200 60]", "<< /Font << /F1 " + b.add("<< /Type /Font /Subtype /TrueType /BaseFont /ABCDEF+DejaVuSans"
                + " /FirstChar 1 /LastChar 8 /Widths " + WIDTHS + " /FontDescriptor " + descriptor
                + " 0 R /Encoding << /Differences [1 /space /H /W] >> >>") + " 0 R >> >>",
                twoLines.replace("X", "<020103>"));
        b.addPage("[0 0 200 60]", "<< /Font << /F1 " + b.add("<< /Type /Font /Subtype /Type0 /BaseFont /ABCDEF+DejaVuSans"
                + " /Encoding /Identity-H /ToUnicode " + b.addStream("", toUnicode("<0000> <FFFF>", entries("000")))
                + " 0 R /DescendantFonts [<< /Type /Font /Subtype /CIDFontType2 /BaseFont /ABCDEF+DejaVuSans"
                + " /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> /FontDescriptor "
                + descriptor + " 0 R /W [1 " + WIDTHS + "] /CIDToGIDMap /Identity >>] >>") + " 0 R >> >>",
                twoLines.replace("X", "<000200010003>"));
        PDFFile file = PDFMainParser.parseFile(b.write(), false, false);
        for (int i = 0; i < 2; i++) {
            StringBuilder text = new StringBuilder();
            for (DrawableElement e : file.getPage(i).getObjectList().getList()) {
                text.append(((PDFText) e).getText()).append('|');
            }
            assertEquals("page " + i, "H W|H W|", text.toString());
        }
    }

    /** /MissingWidth stands for the codes past the end of a short /Widths. */
    @Test
    public void missingWidthInTextSpace() throws Exception {
        PdfBuilder b = new PdfBuilder();
        int descriptor = b.add("<< /Type /FontDescriptor /FontName /ABCDEF+DejaVuSans /Flags 4 /MissingWidth 500"
                + " /FontFile2 " + b.addStream("", dejaVu()) + " 0 R >>");
        page(b, "<< /Type /Font /Subtype /TrueType /BaseFont /ABCDEF+DejaVuSans /FirstChar 1 /LastChar 8"
                + " /Widths [318 752] /FontDescriptor " + descriptor + " 0 R >>", "<020304>");
        PDFPage page = PDFMainParser.parseFile(b.write(), false, false).getPage(0);
        assertEquals((752 + 500 + 500) * 24 / 1000.0, ((PDFText) page.getObjectList().getList().get(0)).getTextWidth(), 0.01);
    }

    /** A TrueType program without cmap draws its own glyphs, as the same program with cmap does. */
    @Test
    public void trueTypeProgramWithoutCmap() throws Exception {
        byte[] noCmap = dejaVu();
        noCmap[5] = 6; // of the seven table records the first, cmap, is dropped
        System.arraycopy(noCmap, 28, noCmap, 12, 16 * 6);
        PdfBuilder b = new PdfBuilder();
        for (byte[] program : new byte[][] { dejaVu(), noCmap }) {
            page(b, "<< /Type /Font /Subtype /Type0 /BaseFont /ABCDEF+DejaVuSans /Encoding /Identity-H /DescendantFonts"
                    + " [<< /Type /Font /Subtype /CIDFontType2 /BaseFont /ABCDEF+DejaVuSans /CIDSystemInfo"
                    + " << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> /FontDescriptor << /FontName"
                    + " /ABCDEF+DejaVuSans /Flags 4 /FontFile2 " + b.addStream("", program) + " 0 R >> /W [1 " + WIDTHS
                    + "] /CIDToGIDMap /Identity >>] >>", "<00020005>");
        }
        PDFFile file = PDFMainParser.parseFile(b.write(), false, false);
        BufferedImage with = PDFPageTest.render(file.getPage(0), 200, 60);
        BufferedImage without = PDFPageTest.render(file.getPage(1), 200, 60);
        assertArrayEquals(with.getRGB(0, 0, 200, 60, null, 0, 200), without.getRGB(0, 0, 200, 60, null, 0, 200));
    }

    /** Two dictionaries of one system font draw with their own encodings: F2's "AB" looks like F1's "BA". */
    @Test
    public void systemFontOfTwoDictionariesWithOtherEncodings() throws Exception {
        PdfBuilder b = new PdfBuilder();
        b.addPage("[0 0 200 200]", "<< /Font << /F1 << /Type /Font /Subtype /TrueType /BaseFont /DejaVu#20Sans /Encoding"
                + " /WinAnsiEncoding >> /F2 << /Type /Font /Subtype /TrueType /BaseFont /DejaVu#20Sans /Encoding"
                + " << /Differences [65 /B /A] >> >> >> >>", "BT /F1 40 Tf 20 150 Td (AB) Tj ET"
                + " BT /F2 40 Tf 20 100 Td (AB) Tj ET BT /F1 40 Tf 20 50 Td (BA) Tj ET");
        BufferedImage image = PDFPageTest.render(PDFMainParser.parseFile(b.write(), false, false).getPage(0), 200, 200);
        int[] f2 = image.getRGB(0, 60, 200, 50, null, 0, 200);
        assertTrue(dark(image, new Rectangle2D.Float(0, 60, 200, 50)) > 100);
        assertArrayEquals(image.getRGB(0, 110, 200, 50, null, 0, 200), f2);
    }

    /** A Type 3 glyph stroked with S has the width of its line; one that is an image mask paints its pixels. */
    @Test
    public void type3StrokedAndImageMaskGlyphs() throws Exception {
        PdfBuilder b = new PdfBuilder();
        int line = b.addStream("", "500 0 d0 60 w 0 0 m 500 700 l S");
        // a 2 x 2 mask that paints its top left pixel
        int mask = b.addStream("", "500 0 0 0 500 700 d1 500 0 0 700 0 0 cm BI /IM true /W 2 /H 2 /BPC 1"
                + " ID \u007f\u00ff EI");
        b.addPage("[0 0 120 100]", "<< /Font << /F1 << /Type /Font /Subtype /Type3 /FontMatrix [0.001 0 0 0.001 0 0]"
                + " /FontBBox [0 0 500 700] /CharProcs << /line " + line + " 0 R /mask " + mask + " 0 R >> /Encoding"
                + " << /Differences [1 /line /mask] >> /FirstChar 1 /LastChar 2 /Widths [500 500] >> >> >>",
                "BT /F1 100 Tf 10 10 Td <0102> Tj ET");
        BufferedImage image = PDFPageTest.render(PDFMainParser.parseFile(b.write(), false, false).getPage(0), 120, 100);
        assertTrue((image.getRGB(35, 55) & 0xff) < 128);   // on the line
        assertTrue((image.getRGB(15, 30) & 0xff) > 128);   // beside it
        assertTrue((image.getRGB(72, 38) & 0xff) < 128);   // the mask's top left pixel
        assertTrue((image.getRGB(97, 38) & 0xff) > 128);   // its top right pixel
    }

    private static int dark(BufferedImage image, Rectangle2D area) {
        int count = 0;
        for (int y = (int) area.getMinY(); y < area.getMaxY(); y++) {
            for (int x = (int) area.getMinX(); x < area.getMaxX(); x++) {
                count += (image.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
            }
        }
        return count;
    }

    /** OutlineFont's AWT font of an embedded font draws the PDF glyph; the listener gets its file. */
    @Test
    public void embeddedFontBecomesAnAwtFont() throws Exception {
        PdfBuilder b = new PdfBuilder();
        int program = b.addStream("", dejaVu());
        int descriptor = b.add("<< /Type /FontDescriptor /FontName /ABCDEF+DejaVuSans /Flags 4 /Ascent 760"
                + " /Descent -240 /FontFile2 " + program + " 0 R >>");
        int font = b.add("<< /Type /Font /Subtype /TrueType /BaseFont /ABCDEF+DejaVuSans /FirstChar 1 /LastChar 8"
                + " /Widths " + WIDTHS + " /FontDescriptor " + descriptor + " 0 R /Encoding << /Differences [2 /H] >> >>");
        b.addPage("[0 0 200 60]", "<< /Font << /F1 " + font + " 0 R >> >>", "BT /F1 24 Tf 20 20 Td <02> Tj ET");
        PDFFile file = PDFMainParser.parseFile(b.write(), false, false);
        final Font[] generated = new Font[1];
        final byte[][] data = new byte[1][];
        file.setFontGenerationListener(new FontGenerationListener() {
            public void fontGenerated(Font f, byte[] fontData) {
                generated[0] = f;
                data[0] = fontData;
            }
        });
        PDFPage page = file.getPage(0);
        assertEquals("H", ((PDFText) page.getObjectList().getList().get(0)).getText());
        PDFFont pdfFont = PDFFont.getFont(pageFont(file), null, null, null);
        Font awt = pdfFont.getAWTFont();
        assertNotNull(awt);
        assertTrue(awt == generated[0]);
        Rectangle2D expected = pdfFont.getGlyph('\u0002', "H", false).getShape().getBounds2D();
        Font reloaded = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(data[0]));
        for (Font f : new Font[] { awt, reloaded }) {
            Rectangle2D actual = AffineTransform.getScaleInstance(1, -1).createTransformedShape(
                    f.createGlyphVector(JavaFontOutlines.FRC, "H").getGlyphOutline(0)).getBounds2D();
            assertEquals(expected.getMinX() * 1000, actual.getMinX() * 1000, 1);
            assertEquals(expected.getMinY() * 1000, actual.getMinY() * 1000, 1);
            assertEquals(expected.getMaxX() * 1000, actual.getMaxX() * 1000, 1);
            assertEquals(expected.getMaxY() * 1000, actual.getMaxY() * 1000, 1);
        }
    }

    private static PDFObject dict(String... entries) {
        Map<String, PDFObject> map = new HashMap<String, PDFObject>();
        for (int i = 0; i < entries.length; i += 2) {
            map.put(entries[i], new PDFObject(null, PDFObject.NAME, entries[i + 1]));
        }
        return new PDFObject(null, PDFObject.DICTIONARY, map);
    }

    /** A registered OpenType font stands in for a font that is not embedded; a broken program gives NullFont. */
    @Test
    public void pooledOpenTypeFontAndUnreadableFont() throws Exception {
        File dir = Files.createTempDirectory("otf").toFile();
        File otf = new File(dir, "pooltest.otf");
        Files.copy(FontPagesTest.class.getResourceAsStream("/fonts/pooltest.otf"), otf.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        OTFPool.init(new String[] { dir.getPath() });
        PDFFont font = PDFFont.getFont(dict("Subtype", "Type1", "BaseFont", "PoolTest Sans"), null, null, null);
        otf.delete();
        dir.delete();
        assertTrue(font instanceof OTFBasedOnAwt);
        assertEquals(PDFFont.Subtype.Type1, font.getSubtype());
        Rectangle2D h = font.getGlyph('H', null, false).getShape().getBounds2D();
        assertTrue("H stands on the baseline, y up: " + h, h.getMinY() > -0.01 && h.getMaxY() > 0.6);

        PdfBuilder b = new PdfBuilder();
        int descriptor = b.add("<< /Type /FontDescriptor /FontName /Broken /Flags 4 /FontFile2 " + b.addStream("", "junk")
                + " 0 R >>");
        page(b, "<< /Type /Font /Subtype /TrueType /BaseFont /Broken /FontDescriptor " + descriptor + " 0 R >>", "(a)");
        PDFFont broken = PDFFont.getFont(pageFont(PDFMainParser.parseFile(b.write(), false, false)), null, null, null);
        assertTrue(broken instanceof NullFont);
    }

    /** Two dictionaries of one pooled OpenType font each keep their own encoding and /ToUnicode. */
    @Test
    public void pooledOpenTypeFontOfTwoDictionaries() throws Exception {
        File dir = Files.createTempDirectory("otf").toFile();
        File otf = new File(dir, "pooltest.otf");
        Files.copy(FontPagesTest.class.getResourceAsStream("/fonts/pooltest.otf"), otf.toPath());
        OTFPool.init(new String[] { dir.getPath() });
        PdfBuilder b = new PdfBuilder();
        int f1 = b.add("<< /Type /Font /Subtype /Type1 /BaseFont /PoolTest#20Sans /Encoding"
                + " << /Differences [66 /W /o] >> >>");
        int f2 = b.add("<< /Type /Font /Subtype /Type1 /BaseFont /PoolTest#20Sans /ToUnicode "
                + b.addStream("", toUnicode("<00> <FF>", entries("4"))) + " 0 R >>");
        b.addPage("[0 0 200 60]", "<< /Font << /F1 " + f1 + " 0 R /F2 " + f2 + " 0 R >> >>",
                "BT /F1 24 Tf 20 20 Td (BC) Tj ET BT /F2 24 Tf 100 20 Td (BE) Tj ET");
        PDFPage page = PDFMainParser.parseFile(b.write(), false, false).getPage(0);
        StringBuilder text = new StringBuilder();
        for (DrawableElement e : page.getObjectList().getList()) {
            text.append(((PDFText) e).getText());
        }
        otf.delete();
        dir.delete();
        assertEquals("WoHe", text.toString());
    }

    /** The font /F1 of the first page. */
    private static PDFObject pageFont(PDFFile file) throws Exception {
        return file.getRoot().getDictRef("Pages").getDictRef("Kids").getAt(0).getDictRef("Resources")
                .getDictRef("Font").getDictRef("F1");
    }
}
