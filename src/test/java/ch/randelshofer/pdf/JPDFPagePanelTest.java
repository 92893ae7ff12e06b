/*
 * Drives a JPDFPagePanel inside a real JFrame. Documents are built in memory with PdfBuilder and
 * parsed by PDFMainParser. show sets a page and waits for it to render, pixelAt paints the panel
 * into an image and reads the pixel under a page point through pageToView, and click dispatches
 * synthetic clicks. The events list records page-change and URI listener calls in order, and the
 * tests are skipped where there is no display.
 */
package ch.randelshofer.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PdfBuilder;

import inet.PDFMainParser;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The page panel in a window: rendering, links, point mapping and sub-pixel anti-aliasing.
 */
public class JPDFPagePanelTest {

	/**
	 * Synchronized because listeners add to it on the event thread while the test thread reads it.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private JPDFPagePanel panel;
	private JFrame frame;

	private PDFFile file() throws Exception {
		PdfBuilder b = new PdfBuilder();
		// Page 0 is 200 by 100 with a red rectangle spanning x 10..60 and y 10..40.
		b.addPage("[0 0 200 100]", "<< >>", "1 0 0 rg 10 10 50 30 re f");
		int rotated = b.addPage("");
		int target = b.addPage("/MediaBox [0 0 200 100]");
		int link = b.add("<< /Type /Annot /Subtype /Link /Rect [10 10 60 40] /Dest [" + target + " 0 R /Fit] >>");
		int uri = b.add("<< /Type /Annot /Subtype /Link /Rect [100 10 150 40] /A << /S /URI /URI (http://example.com/) >> >>");
		// The rotated page is rewritten only once the two annotations exist, since its /Annots
		// refers to their object numbers: a link to the page at index 2 and a URI link.
		b.set(rotated, "<< /Type /Page /Parent 1 0 R /MediaBox [0 0 200 100] /Rotate 90 /Annots [" + link + " 0 R "
				+ uri + " 0 R] >>");
		return PDFMainParser.parseFile(b.write(), false, false);
	}

	/** Shows page index of the file in a panel and waits until it is rendered. */
	private void show(final PDFFile file, final int index) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The frame, the panel and its listeners are created once per test, and later show
				// calls only change the page.
				if (frame == null) {
					panel = new JPDFPagePanel();
					panel.addPageChangeListener(new PageChangeListener() {
						public void gotoPage(int pageIndex) {
							events.add("page " + pageIndex);
						}
					});
					panel.addOpenURIListener(new OpenURIListener() {
						public void openURI(URI uri, String target) {
							events.add(uri + " " + target);
						}
					});
					frame = new JFrame();
					frame.add(panel);
				}
				panel.setPage(file.getPage(index));
				frame.setSize(300, 300);
				frame.setVisible(true);
			}
		});
		repaintAndWait();
	}

	private void repaintAndWait() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.paintImmediately(0, 0, panel.getWidth(), panel.getHeight());
			}
		});
		panel.waitForCurrentPage();
	}

	private int pixelAt(Point2D.Float pagePoint) throws Exception {
		// TYPE_INT_RGB returns opaque pixels, so they compare directly with Color.getRGB.
		final BufferedImage shot = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.paint(shot.createGraphics());
			}
		});
		Point p = panel.pageToView(pagePoint);
		return shot.getRGB(p.x, p.y);
	}

	private void click(Point2D.Float pagePoint, final int modifiers) throws Exception {
		final Point p = panel.pageToView(pagePoint);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// A single click with the given modifiers, at the view point of the page point.
				panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, modifiers, p.x, p.y, 1, false));
			}
		});
	}

	@Before
	public void needsADisplay() {
		// Assume skips these tests rather than failing them when there is no display.
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
	}

	@After
	public void dispose() throws Exception {
		if (frame != null) {
			frame.dispose();
		}
	}

	@Test
	public void showsThePageAndMapsPoints() throws Exception {
		PDFFile file = file();
		show(file, 0);
		// (30, 20) lies inside the red rectangle and (100, 70) lies outside it.
		assertEquals(Color.RED.getRGB(), pixelAt(new Point2D.Float(30, 20)));
		assertEquals(Color.WHITE.getRGB(), pixelAt(new Point2D.Float(100, 70)));
		Point2D.Float p = new Point2D.Float(120, 30);
		// The page-to-view-to-page round trip must land within one unit, checked on both the
		// unrotated and the rotated page.
		assertEquals(p.x, panel.viewToPage(panel.pageToView(p)).x, 1);
		assertEquals(p.y, panel.viewToPage(panel.pageToView(p)).y, 1);

		show(file, 1);
		p = new Point2D.Float(150, 30);
		assertEquals(p.x, panel.viewToPage(panel.pageToView(p)).x, 1);
		assertEquals(p.y, panel.viewToPage(panel.pageToView(p)).y, 1);
	}

	@Test
	public void linksReachTheListeners() throws Exception {
		show(file(), 1);
		// The first click hits the internal link, the next two hit the URI link without and with
		// Ctrl, and the last lies between the links; the expected list shows that Ctrl chooses
		// _blank and that the last click adds nothing.
		click(new Point2D.Float(30, 20), 0);
		click(new Point2D.Float(120, 20), 0);
		click(new Point2D.Float(120, 20), InputEvent.CTRL_DOWN_MASK);
		click(new Point2D.Float(80, 20), 0);
		assertEquals("[page 2, http://example.com/ _self, http://example.com/ _blank]", events.toString());

		// the page is cleared while the pointer rests on a link
		final List<Throwable> thrown = new ArrayList<Throwable>();
		// Exceptions thrown on the event thread while the page is cleared under the pointer are
		// collected here; the previous handler is restored in finally.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				thrown.add(e);
			}
		});
		try {
			Point p = panel.pageToView(new Point2D.Float(30, 20));
			SwingUtilities.convertPointToScreen(p, panel);
			Robot robot = new Robot();
			robot.mouseMove(p.x, p.y);
			robot.waitForIdle();
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// Ensures the pointer is really over the panel before the page is cleared.
					assertNotNull(panel.getMousePosition());
					panel.setPage(null);
				}
			});
			robot.waitForIdle();
			assertEquals("[]", thrown.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void halfTurnedAndOffsetPagesMapPointsWhereTheyAreDrawn() throws Exception {
		PdfBuilder b = new PdfBuilder();
		int link = b.add("<< /Type /Annot /Subtype /Link /Rect [110 60 160 90] /A << /S /URI /URI (http://example.com/) >> >>");
		int content = b.addStream("", "1 0 0 rg 110 60 50 30 re f");
		// The same content and link appear under a half turn, then under a quarter turn with the
		// media box offset to 100 50 300 150; in both cases the red rectangle spans x 110..160 and
		// y 60..90.
		b.addPage("/MediaBox [0 0 200 100] /Rotate 180 /Contents " + content + " 0 R /Annots [" + link + " 0 R]");
		b.addPage("/MediaBox [100 50 300 150] /Rotate 90 /Contents " + content + " 0 R /Annots [" + link + " 0 R]");
		// A 400 by 300 page turned half round, with a red square at x 350..400 and y 0..50, which
		// (375, 25) falls inside.
		b.addPage("/MediaBox [0 0 400 300] /Rotate 180 /Contents " + b.addStream("", "1 0 0 rg 350 0 50 50 re f") + " 0 R");
		PDFFile file = PDFMainParser.parseFile(b.write(), false, false);
		for (int i = 0; i < 2; i++) {
			show(file, i);
			assertEquals(Color.RED.getRGB(), pixelAt(new Point2D.Float(120, 70)));
			assertNotNull(panel.getLinkAt(panel.pageToView(new Point2D.Float(150, 80))));
		}
		// At zoom 4 the page is larger than the screen, so only the part in the scroll pane's view is rendered.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.getContentPane().removeAll();
				frame.add(new JScrollPane(panel));
				panel.setPreferredZoomFactor(4);
			}
		});
		show(file, 2);
		assertEquals(Color.RED.getRGB(), pixelAt(new Point2D.Float(375, 25)));
	}

	@Test
	public void subpixelAntiAliasingStillShowsThePage() throws Exception {
		// setDesktopProperty is protected, so reflection is used to make the desktop hints ask for
		// horizontal LCD text anti-aliasing.
		Method set = Toolkit.class.getDeclaredMethod("setDesktopProperty", String.class, Object.class);
		set.setAccessible(true);
		set.invoke(Toolkit.getDefaultToolkit(), "awt.font.desktophints",
				Collections.singletonMap(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB));
		show(file(), 0);
		// With sub-pixel anti-aliasing on, the page must still render the same colours as before.
		panel.setSubpixAAEnabled(true);
		repaintAndWait();
		assertEquals(Color.RED.getRGB(), pixelAt(new Point2D.Float(30, 20)));
		assertEquals(Color.WHITE.getRGB(), pixelAt(new Point2D.Float(100, 70)));
	}
}
