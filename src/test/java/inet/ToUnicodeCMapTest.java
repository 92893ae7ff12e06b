package inet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.pdfview.command.PDFDrawTextCmd;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * PDFFontToUnicodeMap with BFRange entries, and PDFCIDMap.
 */
public class ToUnicodeCMapTest {

	private static final String HEAD = "/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n"
			+ "/CMapName /Test-UCS def\n1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n";
	private static final String TAIL = "endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n";

	private static byte[] cmap(String body) {
		return (HEAD + body + TAIL).getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	public void mapsBfcharAndBfrangeEntries() {
		PDFFontToUnicodeMap map = new PDFFontToUnicodeMap(cmap(
				"2 beginbfchar\n<0003> <0020>\n<0005> <00660069>\nendbfchar\n"
				+ "2 beginbfrange\n<0010> <0012> <0041>\n<0020> <0021> [<0061> <00620063>]\nendbfrange\n"));
		assertTrue(map.hasCharacterCodes(2));

		// 0004 is inside the map but undefined, 7000 is outside it: both give nothing
		String text = "\u0003\u0005\u0010\u0011\u0012\u0004\u0020\u0021\u7000";
		assertEquals(" fiABCabc", PDFDrawTextCmd.getUnicodeStringDiff(map, text, false, true, null).content);

		StringBuilder sb = new StringBuilder();
		assertEquals(2, map.addUnicodeValues('\u0005', sb));
		assertEquals(1, map.addUnicodeValues('\u0012', sb));
		assertEquals(2, map.addUnicodeValues('\u0021', sb));
		assertEquals(0, map.addUnicodeValues('\u0004', sb));
		assertEquals("fiCbc", sb.toString());
		// a map made from an array of Unicode values, as for an encoding
		assertEquals('B', new PDFFontToUnicodeMap(new int[] { 'A', 'B' }).getUnicodeValue(1));
	}

	@Test
	public void mapsCidrangeAndCidchar() throws IOException {
		byte[] text = cmap("2 begincidrange\n<0020> <0022> 1\n<0100> <0101> 300\nendcidrange\n"
				+ "1 begincidchar\n<0021> 7\nendcidchar\n");
		PDFCIDMap map = new PDFCIDMap(text);
		assertEquals(1, map.map('\u0020'));
		// a cidchar entry overrides the range
		assertEquals(7, map.map('\u0021'));
		assertEquals(3, map.map('\u0022'));
		assertEquals(301, map.map('\u0101'));
		assertEquals(0, map.map('\u0050'));
		assertTrue(map.hasTwoByteKeyValue());
		// a to-Unicode map without bf entries falls back to the CID map
		assertEquals(3, new PDFFontToUnicodeMap(text).getUnicodeValue(0x22));
	}
}
