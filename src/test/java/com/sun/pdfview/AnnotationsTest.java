/*
 * Builds one-page PDFs in memory with PdfBuilder, parses them with PDFMainParser and checks how
 * link, note and form-widget annotations come out, both as PDFAnnotation lists and as drawable
 * elements of the page. The shared page() helper serves the first two tests, which look up results
 * by their position in the /Annots array. The third test builds its own page of edge cases: a
 * reversed rectangle, an empty colour, a box with only a down appearance, and choice fields with
 * odd or absent options. For link targets the test expects zero-based page indices, with -1 for a
 * named destination that can't be found.
 */
package com.sun.pdfview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.pdfview.action.GoToAction;
import com.sun.pdfview.action.UriAction;
import com.sun.pdfview.annotation.LinkAnnotation;
import com.sun.pdfview.annotation.PDFAnnotation;

import inet.PDFMainParser;
import inet.elements.AnnotationElement;
import inet.elements.DrawableElement;
import inet.elements.controls.PDFCheckBox;
import inet.elements.controls.PDFControl;
import inet.elements.controls.PDFListControl;
import inet.elements.controls.PDFSignatureControl;
import inet.elements.controls.PDFTxtControl;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AnnotationsTest {

	/**
	 * Shared font object, referenced from the form XObjects' /Resources and from the AcroForm /DR.
	 * #20 is the PDF name escape for a space.
	 */
	private static final String FONT = "<< /Type /Font /Subtype /TrueType /BaseFont /DejaVu#20Sans >>";

	/** Page 1 of a two-page file with links, a note and form fields, parsed. */
	private static PDFPage page() throws Exception {
		PdfBuilder b = new PdfBuilder();
		// The page is added empty because its /Annots need object numbers that don't exist yet.
		// Its dictionary is replaced at the end with b.set.
		int page1 = b.addPage("");
		int font = b.add(FONT);
		String res = "/Resources << /Font << /F " + font + " 0 R >> >>";
		int page2 = b.addPage("/MediaBox [0 0 300 400]");
		String link = "/Type /Annot /Subtype /Link /Rect ";
		// A /Dests name tree under /Names with two leaf kinds: "a" maps straight to a destination
		// array, and "chap" maps to a dictionary whose /D holds the array.
		int tree = b.add("<< /Kids [<< /Names [(a) [" + page1 + " 0 R /Fit]] >> << /Names [(chap) << /D [" + page2
				+ " 0 R /Fit] >>] >>] >>");
		// The catalog carries both the older /Dests dictionary, which resolves /Two, and the name
		// tree. The AcroForm /DR supplies /Helv, so the text field's /DA font can be found.
		b.catalog("/Dests << /Two [" + page2 + " 0 R /Fit] >> /Names << /Dests " + tree
				+ " 0 R >> /AcroForm << /DR << /Font << /Helv " + font + " 0 R >> >> >>");
		int on = b.addStream("/Subtype /Form /BBox [0 0 10 10]", "0 0 10 10 re f");
		int off = b.addStream("/Subtype /Form /BBox [0 0 10 10]", "");
		// Shared prefix of the two check boxes. Each one appends its own /AS state, /Yes or /Off,
		// which picks the filled or the empty appearance.
		String box = "/Type /Annot /Subtype /Widget /FT /Btn /Rect [10 300 30 320] /AP << /N << /Yes " + on
				+ " 0 R /Off " + off + " 0 R >> >> /AS ";
		int text1 = b.addStream("/Subtype /Form /BBox [0 0 100 20] " + res, "BT /F 12 Tf 2 5 Td (Hello) Tj ET");
		// The /Matrix shifts this appearance by 5, 5. The field's value still comes out as the
		// drawn text.
		int text2 = b.addStream("/Subtype /Form /BBox [0 0 200 40] /Matrix [1 0 0 1 5 5] " + res,
				"BT /F 12 Tf 7 10 Td (World) Tj ET");
		// Field dictionary without a widget. The second text widget inherits its /FT /Tx and its
		// name through /Parent.
		int parent = b.add("<< /FT /Tx /T (second) >>");
		// Order matters to the tests: links 0-4, then the note, the square (dropped), two boxes,
		// two text fields, the list and the signature. The four GoTo links target, in order, an
		// explicit page reference, the catalog name /Two, the name-tree string "chap" and a
		// missing name.
		String annots = "<< " + link + "[10 10 50 30] /Dest [" + page2 + " 0 R /XYZ 0 0 0] >> "
				+ "<< " + link + "[60 10 90 30] /Dest /Two >> "
				+ "<< " + link + "[100 10 130 30] /A << /S /GoTo /D (chap) >> >> "
				+ "<< " + link + "[140 10 170 30] /Dest /Missing >> "
				+ "<< " + link + "[180 10 210 30] /A << /S /URI /URI (http://example.com/a) >> >> "
				+ "<< /Type /Annot /Subtype /Text /Rect [100 300 120 320] /Contents (Note) /C [1 0 0] >> "
				+ "<< /Type /Annot /Subtype /Square >> "
				+ "<< " + box + "/Yes >> << " + box + "/Off >> "
				+ "<< /Type /Annot /Subtype /Widget /FT /Tx /T (first) /V (Hello) /DA (/Helv 10 Tf 0 g)"
				+ " /Rect [50 200 150 220] /AP << /N " + text1 + " 0 R >> >> "
				+ "<< /Type /Annot /Subtype /Widget /Parent " + parent + " 0 R /Rect [50 100 150 120] /AP << /N "
				+ text2 + " 0 R >> >> "
				+ "<< /Type /Annot /Subtype /Widget /FT /Ch /T (fruit) /Opt [[(a) (Apple)] (Banana)] /V (Banana)"
				+ " /Rect [200 200 260 220] >> "
				+ "<< /Type /Annot /Subtype /Widget /FT /Sig /T (sign) /Rect [200 100 280 140] >>";
		b.set(page1, "<< /Type /Page /Parent 1 0 R /MediaBox [0 0 300 400] /Annots [" + annots + "] >>");
		return PDFMainParser.parseFile(b.write(), false, false).getPage(0);
	}

	@Test
	public void linksGoToPagesAndUris() throws Exception {
		PDFPage page = page();
		// Type code 1 yields only the five links. Code 0, used below, yields all twelve kept
		// annotations.
		List<PDFAnnotation> links = page.getAnnots(1);
		assertEquals(5, links.size());
		int[] targets = new int[4];
		// The first three links all lead to page 2 (index 1). The /Missing name gives -1.
		for (int i = 0; i < 4; i++) {
			targets[i] = ((GoToAction) ((LinkAnnotation) links.get(i)).getAction()).getDestination();
		}
		assertEquals("[1, 1, 1, -1]", Arrays.toString(targets));
		assertEquals("http://example.com/a", ((UriAction) ((LinkAnnotation) links.get(4)).getAction()).getUri());
		// The rectangle stays in PDF user space: [10 10 50 30] gives x 10, y 10, width 40, height
		// 20.
		assertEquals(new Rectangle2D.Float(10, 10, 40, 20), links.get(0).getRect());
		// the square without /Rect is left out
		assertEquals(12, page.getAnnots(0).size());
	}

	@Test
	public void annotationsAndFieldsBecomeElements() throws Exception {
		PDFPage page = page();
		List<DrawableElement> els = new ArrayList<DrawableElement>();
		// Only annotation and form-control elements are kept, so any other page elements don't
		// shift the indices below.
		for (DrawableElement e : page.getObjectList().getList()) {
			if (e instanceof AnnotationElement || e instanceof PDFControl) {
				els.add(e);
			}
		}
		// 5 links, the note and 6 fields; the square without /Rect fails and is skipped
		assertEquals(12, els.size());
		// Index 5: the note follows the five links.
		AnnotationElement note = (AnnotationElement) els.get(5);
		assertEquals("Text", note.getSubtype());
		assertEquals("Note", note.getLabel());
		assertEquals(Color.RED, note.getColor());
		// The bounds are flipped to a top-left origin: on the 400-high page, user y 320 becomes
		// 400 - 320 = 80.
		assertEquals(new Rectangle2D.Double(100, 80, 20, 20), note.getBounds());

		assertTrue(((PDFCheckBox) els.get(6)).isChecked());
		assertFalse(((PDFCheckBox) els.get(7)).isChecked());
		// The label's size comes from the /Rect: 30 - 10 = 20 on each side.
		assertEquals("Check box (20 x 20)", els.get(6).getLabel());

		PDFTxtControl first = (PDFTxtControl) els.get(8);
		assertEquals("Hello", first.getValue());
		assertEquals("Text field (100 x 20)", first.getLabel());
		// the /DA "0 g" makes a fill paint command
		assertEquals(1, first.getDefaultTextStyleCmds().getCommands().size());
		// This field has no /V, so the test expects its value from the text in its appearance
		// stream.
		assertEquals("World", ((PDFTxtControl) els.get(9)).getValue());

		PDFListControl list = (PDFListControl) els.get(10);
		assertEquals("Banana", list.getFieldValue());
		assertFalse(list.isStateUndefined());
		// The size comes from the /Rect [200 100 280 140], which is 80 wide and 40 high.
		assertEquals("Signature field (80 x 40)", ((PDFSignatureControl) els.get(11)).getLabel());
	}

	@Test
	public void reversedRectsAndIncompleteFieldsStillBecomeElements() throws Exception {
		PdfBuilder b = new PdfBuilder();
		int page = b.addPage("");
		int on = b.addStream("/Subtype /Form /BBox [0 0 10 10]", "0 0 10 10 re f");
		String widget = "<< /Type /Annot /Subtype /Widget /Rect [10 10 30 30] /FT ";
		// Edge cases in order: a note with /Rect corners reversed and an empty /C; a box whose /AP
		// has only /D; a box with a normal appearance in state /Off; a choice with an option pair
		// whose export is a name; a choice without /Opt.
		b.set(page, "<< /Type /Page /Parent 1 0 R /MediaBox [0 0 300 400] /Annots ["
				+ "<< /Type /Annot /Subtype /Text /Rect [120 320 100 300] /C [] >> "
				+ widget + "/Btn /AS /Yes /AP << /D << /Yes " + on + " 0 R >> >> >> "
				+ widget + "/Btn /AS /Off /AP << /N << /Off " + on + " 0 R >> >> >> "
				+ widget + "/Ch /Opt [[/a] (Apple)] /V (Apple) >> " + widget + "/Ch /V (Apple) >>] >>");
		List<DrawableElement> els = PDFMainParser.parseFile(b.write(), false, false).getPage(0).getObjectList().getList();
		// The page has no content stream, so the five elements are exactly the five annotations.
		assertEquals(5, els.size());
		AnnotationElement note = (AnnotationElement) els.get(0);
		// The reversed /Rect is normalised to the same bounds as the ordered one in the first
		// page.
		assertEquals(new Rectangle2D.Double(100, 80, 20, 20), note.getBounds());
		// An empty /C array gives no colour, not black.
		assertNull(note.getColor());
		// a box without a normal appearance has no state, which differs from an unchecked one
		assertTrue(((PDFCheckBox) els.get(1)).isStateUndefined());
		assertFalse(els.get(1).compare(els.get(2), false));
		PDFListControl list = (PDFListControl) els.get(3);
		assertFalse(list.isStateUndefined());
		// One option against none gives NUMBERS_OF_ENTRIES_DIFFER.
		assertEquals(PDFListControl.NUMBERS_OF_ENTRIES_DIFFER, list.compareWith((PDFListControl) els.get(4)));
	}
}
