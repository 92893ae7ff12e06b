/*
 * Renders small 100 x 100 pages to images and samples pixels against expected sRGB values within a
 * per-channel tolerance. The pages cover Lab, Separation, DeviceN and Indexed colour, axial and
 * radial shadings, Coons and tensor meshes, and tiling patterns. page() turns its varargs into
 * numbered objects and then adds the page. bytes() packs raw values into a Latin-1 string so
 * binary stream data can travel as text. fills() collects the non-clip shapes so tests can inspect
 * the paint recorded for a fill. One test drives TensorProductMeshGradient directly, without a
 * page.
 */
package com.sun.pdfview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.pdfview.pattern.ShaderPaint;

import inet.PDFMainParser;
import inet.graphics.TensorProductMeshGradient;
import inet.elements.DrawableElement;
import inet.elements.PDFShape;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Pages painting with Lab, Separation and DeviceN colours, shadings and tiling patterns, rendered
 * at 1 pixel per point (device y = 100 - user y).
 */
public class ColorAndShadingTest {

	/**
	 * A page of 100 x 100 with the objects given, numbered from 2 on; a stream is given as its
	 * dictionary entries, "\nstream\n" and its data.
	 */
	private static PDFPage page(String resources, String content, String... objects) throws Exception {
		PdfBuilder b = new PdfBuilder();
		// Objects get numbers in argument order from 2, which is how the resources refer to them
		// as 2 0 R, 3 0 R and so on.
		for (String obj : objects) {
			int split = obj.indexOf("\nstream\n");
			if (split < 0) {
				b.add(obj);
			} else {
				// The +8 skips the "\nstream\n" marker. ISO-8859-1 maps each char 0-255 to the
				// same byte, so data built by bytes() arrives unchanged.
				b.addStream(obj.substring(0, split), obj.substring(split + 8).getBytes("ISO-8859-1"));
			}
		}
		b.addPage("[0 0 100 100]", resources, content);
		return PDFMainParser.parseFile(b.write(), false, false).getPage(0);
	}

	private static void assertColor(BufferedImage image, int x, int y, int rgb, int tolerance) {
		// getRGB returns ARGB. The loop compares blue, green and red at shifts 0, 8 and 16, and
		// ignores alpha.
		int actual = image.getRGB(x, y);
		for (int shift = 0; shift < 24; shift += 8) {
			int diff = Math.abs((actual >> shift & 0xff) - (rgb >> shift & 0xff));
			assertTrue(String.format("pixel %d,%d is %06x, not %06x", x, y, actual & 0xffffff, rgb), diff <= tolerance);
		}
	}

	private static String bytes(int... values) {
		StringBuilder s = new StringBuilder();
		for (int v : values) {
			// Each value must be 0-255 for the Latin-1 encoding in page() to turn it back into
			// that byte.
			s.append((char) v);
		}
		return s.toString();
	}

	private static List<PDFShape> fills(PDFPage page) {
		List<PDFShape> fills = new ArrayList<PDFShape>();
		for (DrawableElement e : page.getObjectList().getList()) {
			// Clip paths are recorded as PDFShape too, and are left out here.
			if (e instanceof PDFShape && !((PDFShape) e).getIsClip()) {
				fills.add((PDFShape) e);
			}
		}
		return fills;
	}

	@Test
	public void colourSpacesWithTintTransforms() throws Exception {
		// A type 4 function that maps a tint t to (0.5t, 1 - t, 0). For example, 0.6 gives 0.3,
		// 0.4, 0, which is 0x4d6600.
		String ps = "{ dup 0.5 mul exch 1 exch sub 0 }";
		PDFPage page = page("<< /ColorSpace << /Lab [/Lab << /WhitePoint [0.9505 1 1.089] >>]"
				+ " /S4 [/Separation /Spot /DeviceRGB 2 0 R] /S2 [/Separation /Red /DeviceCMYK 3 0 R]"
				+ " /S0 [/Separation /Violet /DeviceRGB 4 0 R] /N [/DeviceN [/A /B] /DeviceGray 5 0 R] >> >>",
				"/Lab cs 50 20 -30 sc 0 80 20 20 re f /S4 cs 0.6 sc 20 80 20 20 re f"
						+ " /S2 cs 40 80 20 20 re f 0.5 sc 60 80 20 20 re f /S0 cs 0.5 sc 80 80 20 20 re f"
						+ " /N cs 0.5 0.8 sc 0 60 20 20 re f",
				"/FunctionType 4 /Domain [0 1] /Range [0 1 0 1 0 1]\nstream\n" + ps,
				"<< /FunctionType 2 /Domain [0 1] /C0 [0 0 0 0] /C1 [0 1 1 0] /N 1 >>",
				"/FunctionType 0 /Domain [0 1] /Range [0 1 0 1 0 1] /Size [2] /BitsPerSample 8\nstream\n"
						+ bytes(255, 0, 0, 0, 0, 255),
				"/FunctionType 4 /Domain [0 1 0 1] /Range [0 1]\nstream\n{ % the product\n  mul }");
		// Each square at user y 80-100 lands on device rows 0-20, so samples are taken at device y
		// 10.
		BufferedImage image = PDFPageTest.render(page, 100, 100);
		// Lab 50 20 -30 (D65) is sRGB 127 109 170
		assertColor(image, 10, 10, 0x7f6daa, 6);
		assertColor(image, 30, 10, 0x4d6600, 2);
		// the initial colour of cs is full tint
		assertColor(image, 50, 10, 0xff0000, 2);
		// Type 2 function at 0.5 gives CMYK 0 0.5 0.5 0, a light red.
		assertColor(image, 70, 10, 0xff8080, 2);
		assertColor(image, 90, 10, 0x800080, 2);
		assertColor(image, 10, 30, 0x666666, 2);
	}

	@Test
	public void indexedLookupSpansTheBaseRanges() throws Exception {
		// L 127/255 of 0..100, a and b 128/255 of -100..100: a mid grey
		PDFPage page = page("<< /ColorSpace << /I [/Indexed [/Lab << /WhitePoint [0.9505 1 1.089] >>] 0 <7F8080>] >> >>",
				"/I cs 0 sc 0 0 100 100 re f");
		assertColor(PDFPageTest.render(page, 100, 100), 50, 50, 0x777777, 6);
	}

	@Test
	public void axialShadingAndShadingPatterns() throws Exception {
		// A stitching function split at 0.5: red to green on the first half of the axis, then
		// green to blue on the second.
		String function = "<< /FunctionType 3 /Domain [0 1] /Bounds [0.5] /Encode [0 1 0 1] /Functions ["
				+ "<< /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 1 0] /N 1 >>"
				+ " << /FunctionType 2 /Domain [0 1] /C0 [0 1 0] /C1 [0 0 1] /N 1 >>] >>";
		// the shading of sh is placed by the current transform: its axis runs from x 20 to 80
		PDFPage page = page("<< /Shading << /Sh 2 0 R >> >>", "q 0 40 100 20 re W n 2 0 0 1 0 0 cm /Sh sh Q",
				"<< /ShadingType 2 /ColorSpace /DeviceRGB /Coords [10 0 40 0] /Extend [true false] /Function "
						+ function + " >>");
		BufferedImage image = PDFPageTest.render(page, 100, 100);
		// Extend true at the start keeps red left of x 20. Extend false at the end leaves x 85
		// unpainted white. User x 50 is t = (50 - 20) / 60 = 0.5, which is green.
		assertColor(image, 15, 50, 0xff0000, 10);
		assertColor(image, 20, 50, 0xff0000, 10);
		assertColor(image, 50, 50, 0x00ff00, 10);
		assertColor(image, 79, 50, 0x0000ff, 10);
		assertColor(image, 85, 50, 0xffffff, 0);
		// Device y 30 is user y 70, outside the clip of y 40-60.
		assertColor(image, 50, 30, 0xffffff, 0);

		// a shading pattern lies in the page's default space, whatever the current transform
		page = page("<< /Pattern << /P 2 0 R >> >>", "0.5 0 0 0.5 0 0 cm /Pattern cs /P scn 0 0 200 200 re f",
				"<< /PatternType 2 /Matrix [1 0 0 1 0 0] /Shading << /ShadingType 2 /ColorSpace /DeviceRGB"
						+ " /Coords [0 0 100 0] /Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1]"
						+ " /N 1 >> >> >>");
		image = PDFPageTest.render(page, 100, 100);
		assertColor(image, 1, 50, 0xff0000, 6);
		assertColor(image, 50, 50, 0x800080, 6);
		assertColor(image, 98, 50, 0x0000ff, 6);
		List<PDFShape> fills = fills(page);
		assertEquals(1, fills.size());
		assertTrue(fills.get(0).getFillPaint() instanceof ShaderPaint);

		// radial: from a point at 30 50 to the circle of radius 40 around 50 50, not extended
		page = page("<< /Shading << /R 2 0 R >> >>", "/R sh", "<< /ShadingType 3 /ColorSpace /DeviceRGB"
				+ " /Coords [30 50 0 50 50 40] /Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1]"
				+ " /N 1 >> >>");
		image = PDFPageTest.render(page, 100, 100);
		assertColor(image, 30, 50, 0xff0000, 8);
		assertColor(image, 60, 50, 0x800080, 8);
		assertColor(image, 89, 50, 0x0000ff, 8);
		assertColor(image, 95, 50, 0xffffff, 0);
	}

	private static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, YELLOW = 0xffff00,
			CYAN = 0x00ffff, MAGENTA = 0xff00ff;

	private static PDFPage meshPage(int type, String data) throws Exception {
		// The grey background makes unpainted pixels read 0x808080. The Decode keeps 8-bit
		// coordinates as user units and maps colour bytes to 0-1, and each patch starts with an
		// 8-bit flag byte.
		return page("<< /Shading << /M 2 0 R >> >>", "0.5 g 0 0 100 100 re f /M sh",
				"/ShadingType " + type + " /ColorSpace /DeviceRGB /BitsPerCoordinate 8 /BitsPerComponent 8"
						+ " /BitsPerFlag 8 /Decode [0 255 0 255 0 1 0 1 0 1]\nstream\n"
						+ data);
	}

	@Test
	public void coonsPatchPaintsItsCornerColours() throws Exception {
		// Flag 0, then 12 boundary points (24 bytes), then four corner colours: red, green, blue
		// and yellow.
		BufferedImage image = PDFPageTest.render(meshPage(6, bytes(0, 10, 10, 10, 35, 10, 60, 10, 85, 35, 85, 60, 85, 85, 85,
				85, 60, 85, 35, 85, 10, 60, 10, 35, 10, 255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 0)), 100, 100);
		// corners p00 (10 10), p03 (10 85), p33 (85 85), p30 (85 10)
		assertColor(image, 13, 87, RED, 40);
		assertColor(image, 13, 18, GREEN, 40);
		assertColor(image, 82, 18, BLUE, 40);
		assertColor(image, 82, 87, YELLOW, 40);
		assertColor(image, 95, 50, 0x808080, 1);
	}

	@Test
	public void meshOf32BitCoordinates() throws Exception {
		int[] xy = { 10, 10, 10, 35, 10, 60, 10, 85, 35, 85, 60, 85, 85, 85, 85, 60, 85, 35, 85, 10, 60, 10, 35, 10 };
		// The patch's flag byte comes before the coordinates.
		StringBuilder data = new StringBuilder(bytes(0));
		for (int c : xy) {
			// Coordinates are scaled to the full 32-bit range, and the Decode [0 100] maps them
			// back. For example, 10 becomes round(0.1 x 4294967295) = 429496730.
			long v = Math.round(c / 100.0 * 0xFFFFFFFFL);
			// Big-endian, most significant byte first. v is at most 0xFFFFFFFF, so v >> 24 fits in
			// a byte.
			data.append(bytes((int) (v >> 24), (int) (v >> 16 & 0xff), (int) (v >> 8 & 0xff), (int) (v & 0xff)));
		}
		PDFPage page = page("<< /Shading << /M 2 0 R >> >>", "0.5 g 0 0 100 100 re f /M sh",
				"/ShadingType 6 /ColorSpace /DeviceRGB /BitsPerCoordinate 32 /BitsPerComponent 8 /BitsPerFlag 8"
						+ " /Decode [0 100 0 100 0 1 0 1 0 1]\nstream\n" + data + bytes(255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 0));
		BufferedImage image = PDFPageTest.render(page, 100, 100);
		assertColor(image, 13, 87, RED, 40);
		assertColor(image, 82, 18, BLUE, 40);
		assertColor(image, 95, 50, 0x808080, 1);
	}

	/** The mesh context gives its pixels in a model of its own, whatever model is preferred. */
	@Test
	public void meshContextPixelsReadInItsColourModel() throws Exception {
		Point2D.Double[][] grid = new Point2D.Double[4][4];
		for (int i = 0; i < 16; i++) {
			// grid[row][col] is (col x 10, row x 10), a flat 0-30 square.
			grid[i / 4][i % 4] = new Point2D.Double(i % 4 * 10, i / 4 * 10);
		}
		TensorProductMeshGradient mesh = new TensorProductMeshGradient();
		// All four corners are red, so every covered pixel should read red.
		mesh.addPatch(new TensorProductMeshGradient.Patch(grid, new Color[] { Color.RED, Color.RED, Color.RED, Color.RED }));
		// Tried with no preferred model and with a plain 24-bit RGB model.
		for (ColorModel preferred : new ColorModel[] { null, new DirectColorModel(24, 0xff0000, 0xff00, 0xff) }) {
			PaintContext context = mesh.createContext(preferred, null, null, new AffineTransform(), null);
			Raster raster = context.getRaster(0, 0, 20, 20);
			// Pixel 10, 10 lies inside the 0-30 patch. Its data elements are decoded with the
			// context's own model.
			assertEquals(Color.RED.getRGB(), context.getColorModel().getRGB(raster.getDataElements(10, 10, null)));
		}
	}

	@Test
	public void tensorPatchesShareAnEdge() throws Exception {
		// the second patch (flag 2) starts on the edge p33..p30 of the first, with its colours
		BufferedImage image = PDFPageTest.render(meshPage(7, bytes(0, 10, 10, 10, 35, 10, 60, 10, 85, 22, 85, 34, 85, 46, 85,
				46, 60, 46, 35, 46, 10, 34, 10, 22, 10, 22, 35, 22, 60, 34, 60, 34, 35, 255, 0, 0, 0, 255, 0, 0, 0,
				255, 255, 255, 0, 2, 58, 10, 70, 10, 82, 10, 82, 35, 82, 60, 82, 85, 70, 85, 58, 85, 58, 60, 58, 35,
				70, 35, 70, 60, 0, 255, 255, 255, 0, 255)), 100, 100);
		assertColor(image, 13, 87, RED, 40);
		assertColor(image, 13, 18, GREEN, 40);
		assertColor(image, 46, 17, BLUE, 40);
		assertColor(image, 46, 88, YELLOW, 40);
		assertColor(image, 79, 87, CYAN, 40);
		assertColor(image, 79, 18, MAGENTA, 40);
		assertColor(image, 95, 50, 0x808080, 1);
	}

	@Test
	public void tilingPatternsRepeatTheirCell() throws Exception {
		// T is coloured (PaintType 1) and draws its own red. U is uncoloured (PaintType 2) and
		// takes the 0 0 1 given with scn in the /UP space, which has a DeviceRGB base. A 10-unit
		// square repeats every 20 units.
		PDFPage page = page("<< /Pattern << /T 2 0 R /U 3 0 R >> /ColorSpace << /UP [/Pattern /DeviceRGB] >> >>",
				"/Pattern cs /T scn 0 0 50 100 re f /UP cs 0 0 1 /U scn 50 0 50 100 re f",
				"/PatternType 1 /PaintType 1 /TilingType 1 /BBox [0 0 10 10] /XStep 20 /YStep 20 /Resources << >>"
						+ "\nstream\n1 0 0 rg 0 0 10 10 re f",
				"/PatternType 1 /PaintType 2 /TilingType 1 /BBox [0 0 10 10] /XStep 20 /YStep 20\nstream\n0 0 10 10 re f");
		BufferedImage image = PDFPageTest.render(page, 100, 100);
		// the coloured cell at user x, y = 20i..20i+10, 20j..20j+10
		assertColor(image, 5, 95, RED, 10);
		assertColor(image, 25, 35, RED, 10);
		assertColor(image, 45, 15, RED, 10);
		// User 15,5 and 25,15 fall in the gaps between squares.
		assertColor(image, 15, 95, 0xffffff, 10);
		assertColor(image, 25, 85, 0xffffff, 10);
		// the uncoloured cell in the colour given with the pattern
		assertColor(image, 65, 95, BLUE, 10);
		assertColor(image, 85, 55, BLUE, 10);
		assertColor(image, 75, 95, 0xffffff, 10);
		// the cell's own drawing is not an element of the page
		List<PDFShape> fills = fills(page);
		// One fill per rectangle, with no separate elements from the cells' own content.
		assertEquals(2, fills.size());
		Paint fill = fills.get(0).getFillPaint();
		assertTrue(fill.getClass().getName(), fill.getClass().getName().contains("PatternType1"));
	}

	@Test
	public void tilingCellsAreClippedToTheirBBoxAndOverlap() throws Exception {
		// an 8 x 8 square in a 5 x 5 cell every 10; a bar from x 5 to 15 in a cell 20 wide every 10
		PDFPage page = page("<< /Pattern << /S 2 0 R /B 3 0 R >> >>",
				"/Pattern cs /S scn 0 50 100 50 re f /B scn 0 0 100 50 re f",
				"/PatternType 1 /PaintType 1 /TilingType 1 /BBox [0 0 5 5] /XStep 10 /YStep 10 /Resources << >>"
						+ "\nstream\n0 0 8 8 re f",
				"/PatternType 1 /PaintType 1 /TilingType 1 /BBox [0 0 20 10] /XStep 10 /YStep 10 /Resources << >>"
						+ "\nstream\n5 0 10 10 re f");
		BufferedImage image = PDFPageTest.render(page, 100, 100);
		// S: user 2,53 is inside the 5 x 5 cell at 0,50 (black). User 7,53 and 2,58 fall in the
		// part of the 8 x 8 square cut off by the BBox (white).
		assertColor(image, 2, 47, 0x000000, 10);
		assertColor(image, 7, 47, 0xffffff, 10);
		assertColor(image, 2, 42, 0xffffff, 10);
		// B: the 20-wide BBox overlaps the next cell 10 on. User x 12 hits the first bar (5-15),
		// and x 17 hits the next one (15-25), so the bars join.
		assertColor(image, 12, 95, 0x000000, 10);
		assertColor(image, 17, 95, 0x000000, 10);
	}
}
