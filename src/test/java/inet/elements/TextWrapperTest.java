/*
 * Tests that TextWrapper packs each pair of one-byte chars into one char, first byte high. The
 * tests also check that addText turns one-byte additions into two-byte text when the receiver is
 * already two-byte.
 */
package inet.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TextWrapperTest {

	@Test
	public void packsBytePairsIntoChars() {
		TextWrapper even = new TextWrapper("ABCD", false);
		even.transformToTwoByteText();
		assertEquals("\u4142\u4344", even.getText());
		assertTrue(even.isTwoByteChars());
		// A second transform leaves already two-byte text unchanged.
		even.transformToTwoByteText();
		assertEquals("\u4142\u4344", even.getText());

		// an odd last byte becomes the high byte of the last char
		TextWrapper odd = new TextWrapper("ABC", false);
		odd.transformToTwoByteText();
		assertEquals("\u4142\u4300", odd.getText());
	}

	@Test
	public void addTextConvertsOneByteTextToTwoBytes() {
		TextWrapper text = new TextWrapper("\u4142", true);
		text.addText(new TextWrapper("CD", false));
		// Empty additions of either kind are accepted and add nothing.
		text.addText(new TextWrapper("", false));
		text.addText(new TextWrapper("\u4546", true));
		assertEquals("\u4142\u4344\u4546", text.getText());

		TextWrapper oneByte = new TextWrapper("ab", false);
		oneByte.addText(new TextWrapper("", true));
		oneByte.addText(new TextWrapper("c", false));
		assertEquals("abc", oneByte.getText());
		try {
			oneByte.addText(new TextWrapper("\u4142", true));
			fail("two-byte text added to one-byte text");
		}
		catch (IllegalStateException expected) {
			assertEquals("abc", oneByte.getText());
		}
	}
}
