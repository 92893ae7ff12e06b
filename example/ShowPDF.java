/*
 * Parses the PDF named by the first argument, prints its page count and then the type, label and
 * bounds of each visible element of the chosen page, and finally shows that page in a Swing
 * window. The window is built on the event dispatch thread. Page links swap in another page of the
 * same file, and URI links are only printed.
 */
import ch.randelshofer.pdf.JPDFPagePanel;
import ch.randelshofer.pdf.OpenURIListener;
import ch.randelshofer.pdf.PageChangeListener;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import inet.PDFMainParser;
import inet.elements.DrawableElement;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.URI;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Opens a PDF file, prints its page count and the elements of one page, and shows that page.
 * Arguments: the file, the 1-based page number (default 1) and the password (default none).
 */
public class ShowPDF {

	public static void main(final String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: ShowPDF file.pdf [page] [password]");
			// Exits before args[0] is read, so every later use of args[0] has a value.
			System.exit(1);
		}
		final PDFFile file = PDFMainParser.parseFile(new File(args[0]), false, false, args.length > 2 ? args[2] : null);
		// The page argument is 1-based, but getPage takes a 0-based index and returns null outside
		// 0 to getNumPages() - 1.
		int pageNumber = args.length > 1 ? Integer.parseInt(args[1]) : 1;
		System.out.println("Pages: " + file.getNumPages());
		final PDFPage page = file.getPage(pageNumber - 1);
		for (DrawableElement element : page.getObjectList().getListOfVisibleElements()) {
			Rectangle2D bounds = element.getBounds();
			// A null bounds prints as an empty third column.
			System.out.println(element.getType() + "\t" + element.getLabel() + "\t" + (bounds == null ? "" : bounds.getX()
					+ "," + bounds.getY() + " " + bounds.getWidth() + "x" + bounds.getHeight()));
		}
		// Swing components are created and changed only on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final JPDFPagePanel panel = new JPDFPagePanel();
				panel.setPage(page);
				panel.addPageChangeListener(new PageChangeListener() {
					public void gotoPage(int pageIndex) {
						// A link whose destination cannot be resolved gives -1.
						if (pageIndex >= 0 && pageIndex < file.getNumPages()) {
							// The panel is kept and only its page is replaced.
							panel.setPage(file.getPage(pageIndex));
						}
					}
				});
				panel.addOpenURIListener(new OpenURIListener() {
					public void openURI(URI uri, String target) {
						System.out.println("Open " + uri + " in " + target);
					}
				});
				JFrame frame = new JFrame(args[0]);
				// Closing the window ends the JVM.
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(new JScrollPane(panel));
				// pack sizes the frame to the preferred size of the scroll pane and panel.
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
