package inet;

import static org.junit.Assert.assertEquals;

import com.sun.pdfview.ArrayBuffer;
import com.sun.pdfview.IDataBuffer;
import com.sun.pdfview.PDFParseException;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RLDecodeTest {

	private static String decode(int... in) throws PDFParseException {
		byte[] bytes = new byte[in.length];
		for (int i = 0; i < in.length; i++) {
			// The cast keeps the low 8 bits, so 254 and 129 become negative bytes, and the decoder
			// must read them unsigned.
			bytes[i] = (byte) in[i];
		}
		IDataBuffer buffer = ArrayBuffer.wrap(bytes);
		// decoding starts at the beginning whatever the position
		buffer.position(bytes.length / 2);
		IDataBuffer out = RLDecode.decode(buffer);
		byte[] result = new byte[out.remaining()];
		out.get(result);
		return new String(result, StandardCharsets.ISO_8859_1);
	}

	@Test
	public void decodesLiteralsRunsAndEndMarker() throws PDFParseException {
		// literal "abc", run of 3 'x', literal "y", run of 128 'z', end marker, ignored data
		String out = decode(2, 'a', 'b', 'c', 254, 'x', 0, 'y', 129, 'z', 128, 0, 'q');
		StringBuilder expected = new StringBuilder("abcxxxy");
		for (int i = 0; i < 128; i++) {
			expected.append('z');
		}
		assertEquals(expected.toString(), out);
		// running out of input ends the data as well
		assertEquals("ab", decode(1, 'a', 'b'));
	}

	@Test(expected = PDFParseException.class)
	public void literalLongerThanDataFails() throws PDFParseException {
		// Length 5 asks for 6 literal bytes, but only 2 follow.
		decode(5, 'a', 'b');
	}
}
