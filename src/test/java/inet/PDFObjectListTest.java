/*
 * Tests that PDFObjectList sorts drawable elements into groups, one per clip shape. Each non-clip
 * element joins the group of the clip added most recently, and exact duplicates are dropped. A
 * clip that comes back keeps its old group, except one that was still empty, which moves to the
 * end. The flat list of visible elements follows group order, not insertion order.
 */
package inet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import inet.elements.DrawableElement;
import inet.elements.IPDFClip;
import inet.elements.PDFShape;

import java.awt.geom.Rectangle2D;
import java.util.List;

import org.junit.Test;

public class PDFObjectListTest {

	/**
	 * Builds a rectangular shape; the first flag decides whether it acts as a clip.
	 */
	private static PDFShape shape(boolean clip, double x, double y, double w, double h) {
		PDFShape shape = new PDFShape(clip, false, 0);
		shape.setShape(new Rectangle2D.Double(x, y, w, h));
		return shape;
	}

	@Test
	public void groupsElementsByClipAndDropsDuplicates() {
		PDFShape s0 = shape(false, 0, 0, 10, 10);
		PDFShape a1 = shape(false, 5, 5, 10, 10);
		PDFShape a1Copy = shape(false, 5, 5, 10, 10);
		// same integer box and equal within the compare tolerance, but not exactly equal bounds
		PDFShape a1Near = shape(false, 5, 5, 9.9995, 10);
		PDFShape b1 = shape(false, 210, 210, 5, 5);
		PDFShape a3 = shape(false, 20, 20, 5, 5);
		PDFShape c1 = shape(false, 301, 301, 2, 2);
		PDFShape clipA = shape(true, 0, 0, 100, 100);
		PDFShape clipB = shape(true, 200, 200, 50, 50);

		// The 3 is stamped on each added element as its page index, as the assertion on c1 checks.
		PDFObjectList list = new PDFObjectList(false, 3, null);
		// Order: an empty clip at 300,300, then clipA with a1 and its two copies, clipB with b1,
		// clipA again with a3, and the 300,300 clip again with c1.
		DrawableElement[] elements = {s0, shape(true, 300, 300, 10, 10), clipA, a1, a1Copy, a1Near,
				clipB, b1, shape(true, 0, 0, 100, 100), a3, shape(true, 300, 300, 10, 10), c1};
		for (DrawableElement element : elements) {
			list.addDrawableElement(element);
		}
		assertEquals(3, c1.getPageIndex());

		List<IPDFClip> clips = list.getClips();
		// the clip at 300,300 was empty when it came again, so its group moved behind B
		assertEquals(4, clips.size());
		// Elements added before any clip land in a group without bounds.
		assertNull(clips.get(0).getBounds());
		assertArrayEquals(new Object[] {s0}, clips.get(0).getElements().toArray());
		assertEquals(clipA.getBounds(), clips.get(1).getBounds());
		// a1Copy is gone as an exact duplicate, and a3 rejoined clipA's group when an equal clip
		// came back.
		assertArrayEquals(new Object[] {a1, a1Near, a3}, clips.get(1).getElements().toArray());
		assertEquals(clipB.getBounds(), clips.get(2).getBounds());
		assertArrayEquals(new Object[] {b1}, clips.get(2).getElements().toArray());
		assertArrayEquals(new Object[] {c1}, clips.get(3).getElements().toArray());

		// b1 follows a3 here because groups, not insertion order, set the sequence.
		assertArrayEquals(new Object[] {s0, a1, a1Near, a3, b1, c1},
				list.getListOfVisibleElements().toArray());
	}
}
