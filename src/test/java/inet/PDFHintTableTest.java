package inet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

/**
 * A page offset hint table for two pages (ISO 32000-1 Annex F, tables F.3 and F.4): each item is
 * written for all pages, then the bits are padded to the next byte.
 */
public class PDFHintTableTest {

	/**
	 * Bits are packed most significant first into this buffer and flushed to out in whole bytes.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private int bits;
	private int bitCount;

	private void write(int value, int width) {
		for (int i = width - 1; i >= 0; i--) {
			// Only the low width bits of value are written. Each value here is chosen to fit its
			// width, e.g. 4000 < 4096 for width 12.
			bits = (bits << 1) | ((value >> i) & 1);
			if (++bitCount == 8) {
				out.write(bits);
				bits = bitCount = 0;
			}
		}
	}

	private void item(int width, int... values) {
		for (int value : values) {
			write(value, width);
		}
		// Each item ends on a byte boundary, padded with zero bits. An item that already ends on a
		// boundary, or has width 0, adds nothing.
		if (bitCount > 0) {
			write(0, 8 - bitCount);
		}
	}

	private byte[] hintStream() {
		// header: least object count, first page object, bits for object count, least page
		// length, its bits, least content offset, its bits, least content length, its bits, bits
		// for shared object count, id and numerator, denominator
		write(5, 32);
		// The header is five 32-bit and eight 16-bit values, 288 bits or 36 bytes, so it needs no
		// padding.
		write(1234, 32);
		write(3, 16);
		write(1000, 32);
		write(12, 16);
		write(0, 32);
		write(0, 16);
		write(300, 32);
		write(10, 16);
		write(2, 16);
		write(5, 16);
		write(4, 16);
		write(8, 16);
		// Item widths must match the header: 3 bits per object count, 12 per page length, 2 per
		// shared count, 5 per shared id, 4 per numerator, 0 per content offset, 10 per content
		// length.
		item(3, 2, 7);
		item(12, 100, 4000);
		item(2, 1, 2);
		// Three ids, because the shared counts above are 1 and 2.
		item(5, 17, 3, 31);
		item(4, 5, 0, 15);
		// Width 0 writes no bits, and the parser must still give 0 for each page.
		item(0, 0, 0);
		item(10, 513, 1023);
		return out.toByteArray();
	}

	private static Object field(Object page, String name) throws Exception {
		Field field = page.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(page);
	}

	@Test
	public void parsesPageOffsetHintTable() throws Exception {
		PDFHintTable table = new PDFHintTable(hintStream(), 2, 0, 0, 0, 0, 0);
		table.parse();
		assertEquals(5, table.minObjectCount);
		assertEquals(1234, table.firstPageObjLoc);
		assertEquals(1000, table.minPageLength);
		assertEquals(12, table.bitCountForPageLength);
		assertEquals(300, table.minContentLength);
		assertEquals(4, table.bitCountForNumerator);
		assertEquals(2, table.pageParams.length);
		Object first = table.pageParams[0];
		Object second = table.pageParams[1];
		// The page entries hold the values as written, with the least values of the header not
		// added: 7, not 12.
		assertEquals(7, field(second, "objCount"));
		assertEquals(100, field(first, "pageLength"));
		assertEquals(4000, field(second, "pageLength"));
		assertArrayEquals(new int[] {17}, (int[]) field(first, "sharedObjIndex"));
		assertArrayEquals(new int[] {3, 31}, (int[]) field(second, "sharedObjIndex"));
		assertArrayEquals(new int[] {0, 15}, (int[]) field(second, "numerator"));
		assertEquals(0, field(second, "offsetOfContent"));
		assertEquals(513, field(first, "lenghOfContent"));
		assertEquals(1023, field(second, "lenghOfContent"));
	}

	@Test(expected = IllegalStateException.class)
	public void truncatedTableThrows() {
		byte[] data = hintStream();
		// The last byte holds the final 4 bits of 1023, so the last content length can't be read.
		new PDFHintTable(Arrays.copyOf(data, data.length - 1), 2, 0, 0, 0, 0, 0).parse();
	}
}
