/*
 * Checks that the message bundle has text for every ElementType, with or without arguments. It
 * also checks element labels and diff suffixes, and that an unknown key comes back wrapped in "$"
 * with its arguments in parentheses.
 */
package inet.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import inet.elements.DrawableElement;
import inet.elements.ElementType;
import inet.elements.PDFShape;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class MsgTest {

	@Test
	public void bundleGivesTextForEveryType() {
		assertEquals("Horizontal line", ElementType.LineHorizontal.nameLocalized());
		for (ElementType type : ElementType.values()) {
			assertFalse(type.name(), type.nameLocalized().startsWith("$"));
			// Passing arguments checks that formatting does not fall back to the missing-key
			// marker.
			assertFalse(type.name(), Msg.getMsg("ElementType." + type, 1, 2).startsWith("$"));
		}

		PDFShape shape = new PDFShape(false, false, 0);
		shape.setShape(new Rectangle2D.Double(3, 4, 12.6, 3.2));
		// Width 12.6 and height 3.2 show as 13 and 3 in the label.
		assertEquals("Shape (13 x 3)", shape.getLabel());

		assertEquals(" (missing in the second document)", DrawableElement.getDiffMessageOriginSuffix(true));
		assertEquals(" (missing in the first document)", DrawableElement.getDiffMessageOriginSuffix(false));
	}

	@Test
	public void missingKeyComesBackMarked() {
		assertEquals("$No.Such.Key$", Msg.getMsg("No.Such.Key"));
		assertEquals("$No.Such.Key(7,x)$", Msg.getMsg("No.Such.Key", 7, "x"));
	}
}
