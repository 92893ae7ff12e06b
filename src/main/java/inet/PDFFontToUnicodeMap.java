/*
 * Turns a PDF font's ToUnicode data into a lookup from character codes to Unicode text. A map
 * comes from a predefined name, where Identity-H and Identity-V pass codes through unchanged, or
 * from a CMap stream, or from a ready-made array. For a stream, the bfrange and bfchar sections
 * are parsed into an array indexed by code minus minChar; if the stream has no such sections, a
 * PDFCIDMap is used instead. Parsing shares one text cursor, position, across readParameter and
 * readBFRange, so those reads must follow the text in order. Lookups go through getUnicodeValue or
 * addUnicodeValues, which switch on the type set while constructing.
 */
package inet;

import com.sun.pdfview.PDFObject;
import com.sun.pdfview.PDFXref;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;


public class PDFFontToUnicodeMap {

	/**
	 * Charset used to turn CMap bytes into text for parsing; the static block sets it to UTF-8, or
	 * to the platform default if UTF-8 cannot be loaded.
	 */
	private static Charset DEFAULT_CHARSET;

	public static final int COMPLIANCE_FORM = 0;
	public static final int NAMED_INDENTITY_H = 1;
	public static final int NAMED_INDENTITY_V = 2;
	public static final int NAMED_UNDEFINED = 3;
	public static final int DERIVED_FROM_CMAP = 4;

	/**
	 * Marks an array slot, minChar or maxChar as not yet set; real codes are never negative, so -1
	 * cannot clash with one.
	 */
	private static final int CHAR_NOT_DEFINED = -1;

	/**
	 * Array entries at or above this value are not characters but 0x10000 plus an index into
	 * srcCode2MultiCharsCode; single chars are at most 0xFFFF, so the two never overlap. For
	 * example, an entry of 0x10002 selects the third stored char sequence.
	 */
	static final int START_MULTICHAR_CODE = 0x10000;

	static {
		try {
			DEFAULT_CHARSET = Charset.forName("UTF-8");
		}
		catch (Throwable ignored) {
			DEFAULT_CHARSET = Charset.defaultCharset();
		}
	}

	/**
	 * Set once while constructing and read by both lookup methods; the default COMPLIANCE_FORM is
	 * kept for streams parsed by parse.
	 */
	private int type = COMPLIANCE_FORM;
	/**
	 * Cursor into the CMap text shared by readParameter and readBFRange; parse moves it just past
	 * each section keyword before that section's entries are read.
	 */
	private int position;

	/**
	 * For parsed streams, slot i holds the mapping for code minChar + i: a single char value, a
	 * multi-char reference at or above START_MULTICHAR_CODE, or CHAR_NOT_DEFINED.
	 */
	private int[] mapCharCodeToUnicode;

	private List< char[] > srcCode2MultiCharsCode = new ArrayList< char[] >();

	/**
	 * Set only when a parsed stream has no bfrange or bfchar entries; when non-null it answers
	 * every COMPLIANCE_FORM lookup.
	 */
	private PDFCIDMap cidMap;

	/**
	 * Index n - 1 records that some bfrange or bfchar source code used n bytes, for n from 1 to 4.
	 */
	private boolean charCodeSizeAvailable[] = new boolean[4];

	/**
	 * Lowest and highest source codes seen in bfrange and bfchar entries; together they size and
	 * offset mapCharCodeToUnicode.
	 */
	private int minChar = CHAR_NOT_DEFINED;
	private int maxChar = CHAR_NOT_DEFINED;

	private int[][] spaceRanges;

	/**
	 * For each codespace range, the high and low bytes of its bounds; for example, the range
	 * <8140> <9FFC> gives high {0x81, 0x9F} and low {0x40, 0xFC}. rangeByteCounts holds each
	 * range's byte count.
	 */
	private int[][] spaceHighRanges;
	private int[][] spaceLowRanges;
	private int[] rangeByteCounts;

	private PDFFontToUnicodeMap() {
	}

	/**
	 * Builds a map from a predefined mapping name. Any other name yields NAMED_UNDEFINED, for
	 * which getUnicodeValue returns 0 while addUnicodeValues appends the code unchanged.
	 */
	public static PDFFontToUnicodeMap getNamedMapping(String mappingName) {
		PDFFontToUnicodeMap map = new PDFFontToUnicodeMap();
		if ("Identity-H".equals(mappingName)) {
			map.setType(NAMED_INDENTITY_H);
		}
		else if ("Identity-V".equals(mappingName)) {
			map.setType(NAMED_INDENTITY_V);
		}
		else {
			map.setType(NAMED_UNDEFINED);
			Logger.getRootLogger().error("Unknown type of to unicode mapping");
		}
		return map;
	}

	/**
	 * Accepts either a name object, handled as in getNamedMapping, or a stream holding a CMap
	 * program that is read and parsed. Any failure while reading the stream is rethrown as a
	 * RuntimeException carrying the cause's message.
	 */
	public PDFFontToUnicodeMap(final PDFObject object, final PDFDecrypter decrypter) {
		try {
			// name object: a predefined mapping such as Identity-H
			if (object.getType() == PDFObject.NAME) {
				String stringValue = object.getStringValue();
				if ("Identity-H".equals(stringValue)) {
					setType(NAMED_INDENTITY_H);
				}
				else if ("Identity-V".equals(stringValue)) {
					setType(NAMED_INDENTITY_V);
				}
				else {
					setType(NAMED_UNDEFINED);
					Logger.getRootLogger().error("Unknown type of to unicode mapping");
				}
				return;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		byte[] stream = null;
		try {
			PDFXref xref = null;
			if (decrypter != null) {
				xref = object.getRefValue();
			}
			stream = object.getStream(xref, decrypter);
		}
		catch (Throwable e) {
			e.printStackTrace();
			throw new RuntimeException("can not read CMap: " + e.getMessage());
		}
		parse(stream);
	}

	public PDFFontToUnicodeMap(final byte[] bytes) {
		parse(bytes);
	}

	/**
	 * Wraps an array already indexed by code, so minChar is 0 and maxChar is its last index; an
	 * array of 256 entries covers codes 0 to 255.
	 */
	public PDFFontToUnicodeMap(int[] mapCharCodeToUnicode) {
		minChar = 0;
		maxChar = mapCharCodeToUnicode.length - 1;
		this.mapCharCodeToUnicode = mapCharCodeToUnicode;
		type = DERIVED_FROM_CMAP;
	}

	private void parse(final byte[] bytes) {
		// The do-while(false) block lets each early exit use break. Null bytes leave no tables and
		// keep type COMPLIANCE_FORM, while a CMap naming itself Identity-H becomes a pass-through.
		do {
			if (bytes == null) {
				break;
			}
			String text = new String(bytes, DEFAULT_CHARSET);
			if (Pattern.compile("/CMapName\\s*/Identity-H\\s*def").matcher(text).find()) {
				type = NAMED_INDENTITY_H;
				break;
			}
			int spaceRangePosition = text.indexOf("begincodespacerange");
			if (spaceRangePosition == -1) {
				throw new IllegalStateException("invalid map: string 'begincodespacerange' has not been found in " + text);
			}
			// The range count is the number written just before the keyword, such as 2 in "2
			// begincodespacerange".
			int numOfRanges = getPreviousNumber(text, spaceRangePosition, "begincodespacerange");
			position = spaceRangePosition + "begincodespacerange".length();
			spaceRanges = new int[numOfRanges][2];
			spaceLowRanges = new int[numOfRanges][2];
			spaceHighRanges = new int[numOfRanges][2];
			rangeByteCounts = new int[numOfRanges];
			for (int i = 0; i < numOfRanges; i++) {
				int min = readParameter(text, spaceRanges[i], 0);
				int max = readParameter(text, spaceRanges[i], 1);
				// Both bounds of a codespace range must span the same number of bytes, and that
				// number becomes the range's byte count.
				if (min != max) {
					throw new IllegalStateException("byte count is not valid: " + min + "<>" + max);
				}
				rangeByteCounts[i] = min;
				int from = spaceRanges[i][0];
				int to = spaceRanges[i][1];
				int startLow = from & 0xFF;
				int startHigh = (from >> 8) & 0xFF;
				int endLow = to & 0xFF;
				int endHigh = (to >> 8) & 0xFF;
				spaceLowRanges[i][0] = startLow;
				spaceLowRanges[i][1] = endLow;
				spaceHighRanges[i][0] = startHigh;
				spaceHighRanges[i][1] = endHigh;
			}

			int endSpaceRange = text.indexOf("endcodespacerange");
			if (endSpaceRange == -1) {
				throw new IllegalStateException("invalid map: cannot find 'endcodespacerange' in " + text);
			}

			int rangeCount, charCount;
			// bfrange entries are only collected here and written later, because the mapping array
			// can be allocated only once minChar and maxChar cover the source codes of both
			// section kinds.
			List< BFRange > bfRanges = new ArrayList< BFRange >();
			int curPos = 0;
			int bfrangePosition = 0;
			rangeCount = 0;
			// Each pass handles one beginbfrange block and resumes searching from its endbfrange,
			// so several blocks in one CMap are all read.
			while ((bfrangePosition = text.indexOf("beginbfrange", curPos)) != -1) {
				rangeCount = getPreviousNumber(text, bfrangePosition, "beginbfrange");
				int[] fromTo = new int[2];
				position = bfrangePosition + "beginbfrange".length();
				for (int i = 0; i < rangeCount; i++) {
					// The source's byte count comes from the hex length of the first bound; for
					// example, <0041> counts as 2 bytes.
					int lenOfCode = readParameter(text, fromTo, 0);
					setByteCount(lenOfCode);
					readParameter(text, fromTo, 1);
					BFRange bfRange = readBFRange(text, fromTo[0], fromTo[1]);
					bfRanges.add(bfRange);
					checkMinAndMaxSrcCode(fromTo[0]);
					checkMinAndMaxSrcCode(fromTo[1]);
				}
				curPos = text.indexOf("endbfrange", bfrangePosition);
				if (curPos == -1) {
					throw new IllegalStateException("invalid map: cannot find 'endbfrange' in " + text);
				}
			}

			List< BFRange > bfChars = new ArrayList< BFRange >();
			curPos = 0;
			charCount = 0;
			while ((bfrangePosition = text.indexOf("beginbfchar", curPos)) != -1) {
				charCount = getPreviousNumber(text, bfrangePosition, "beginbfchar");
				int[] fromTo = new int[2];
				position = bfrangePosition + "beginbfchar".length();
				for (int i = 0; i < charCount; i++) {
					int lenOfCode = readParameter(text, fromTo, 0);
					setByteCount(lenOfCode);
					// A bfchar is read as a range whose two bounds are the same single code.
					BFRange bfChar = readBFRange(text, fromTo[0], fromTo[0]);
					bfChars.add(bfChar);
					checkMinAndMaxSrcCode(fromTo[0]);
				}
				curPos = text.indexOf("endbfchar", bfrangePosition);
				if (curPos == -1) {
					throw new IllegalStateException("invalid map: cannot find 'endbfchar' in " + text);
				}
			}
			// These hold the entry counts of the last block of each kind; when both are 0, the raw
			// bytes are handed to PDFCIDMap instead.
			if (rangeCount != 0 || charCount != 0) {
				// The array spans the lowest to highest source code, so codes 0x20 through 0x7E
				// give 95 slots. Every slot starts as CHAR_NOT_DEFINED, so gaps read as undefined.
				int length = minChar != CHAR_NOT_DEFINED && maxChar != CHAR_NOT_DEFINED ? maxChar - minChar + 1 : 0;
				mapCharCodeToUnicode = new int[length];
				for (int i = 0; i < length; i++) {
					mapCharCodeToUnicode[i] = CHAR_NOT_DEFINED;
				}
				for (int i = 0; i < bfChars.size(); i++) {
					BFRange bfRange = bfChars.get(i);
					int srcCode = bfRange.getFirstSrcCode();
					char[] codeData = bfRange.getFirstCodeData();
					if(codeData.length == 0){
						throw new IllegalStateException("fbchar is not defined");
					}
					if(codeData.length == 1){
						// A one-char destination is stored directly; longer ones go through
						// addCharArray, which stores a multi-char reference.
						setUnicodeMappingCode(srcCode, codeData[0]);
					}
					else {
						addCharArray(srcCode, codeData);
					}
				}
				for (int i = 0; i < bfRanges.size(); i++) {
					BFRange bfRange = bfRanges.get(i);
					bfRange.writeRangeInArray(this);
				}
			}
			else {
				try {
					cidMap = new PDFCIDMap(bytes);
				}
				catch (IOException e) {
					throw new IllegalStateException("invalid map: " + e.getMessage());
				}
			}
		}
		while (false);
	}

	/**
	 * Walks back from position over whitespace, then over decimal digits, and parses those digits;
	 * for "12 beginbfchar" it returns 12. Throws when no digit precedes the keyword.
	 */
	public static int getPreviousNumber(String text, int position, String operator) {
		int i = position - 1;
		while (i >= 0 && Character.isWhitespace(text.charAt(i))) {
			i--;
		}
		int end = i;
		while (i >= 0 && Character.isDigit(text.charAt(i))) {
			i--;
		}
		if (i < end) {
			return Integer.parseInt(text.substring(i + 1, end + 1));
		}
		throw new RuntimeException("invalid number parameter of " + operator);
	}

	/**
	 * Reads one <hex> operand at position into range[rangeIndex] and returns how many bytes its
	 * hex text spans. For <0041> the cursor moves six characters, giving (6 - 2) / 2 = 2. Returns
	 * 0 without storing when the operand is not closed by '>' or starts with neither '<' nor '['.
	 */
	private int readParameter(final String text, int[] range, int rangeIndex) {
		while (Character.isWhitespace(text.charAt(position))) {
			position++;
		}
		int start = position;
		StringBuilder sb = new StringBuilder();
		char ch = text.charAt(position++);
		if (ch == '<') {
			while (position < text.length()) {
				ch = text.charAt(position++);
				if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F')) {
					sb.append(ch);
				}
				else {
					break;
				}
			}
			while (Character.isWhitespace(ch)) {
				ch = text.charAt(position++);
			}
			if (ch != '>') {
				return 0;
			}
			range[rangeIndex] = parseCharacter(sb);
			// number of bytes in the hex code
			return (position - start - 2) / 2;
		}
		else if (ch == '[') {
			int result = 0;
			readArray();
			range[rangeIndex] = 0;
			return result;
		}
		return 0;
	}

	private void readArray() {
		throw new UnsupportedOperationException("arrays in bfRanges are not implemented");
	}

	/**
	 * Returns the raw mapped value for one code. For parsed streams this is the array entry, so it
	 * can be CHAR_NOT_DEFINED or a multi-char reference at or above START_MULTICHAR_CODE; codes
	 * outside the array give 0. Identity mappings return the code itself.
	 */
	public int getUnicodeValue(int inputValue) {
		int result;
		switch (getType()) {
			case COMPLIANCE_FORM: {
				if (cidMap != null) {
					result = cidMap.map((char) inputValue);
					break;
				}
				else if (inputValue == 3328) {
					// byte-swapped carriage return
					inputValue = 0xD;
				}
				if (inputValue < minChar || inputValue >= minChar + mapCharCodeToUnicode.length) {
					Logger.getRootLogger().debug(
							"invalid character code: " + inputValue + " possible: [" + minChar + "," + (minChar + mapCharCodeToUnicode.length) + ")");
					result = 0;
				}
				else {
					result = mapCharCodeToUnicode[inputValue - minChar];
				}
				break;
			}
			case DERIVED_FROM_CMAP: {
				// The derived array is indexed by the code directly, since minChar is 0 for it.
				result = inputValue < minChar || inputValue > maxChar ? 0 : mapCharCodeToUnicode[inputValue];
				break;
			}
			case NAMED_UNDEFINED: {
				result = 0;
				break;
			}
			case NAMED_INDENTITY_H:
			case NAMED_INDENTITY_V: {
				result = inputValue;
				break;
			}
			default: {
				result = 0;
			}
		}
		return result;
	}

	/**
	 * The field itself is returned, so writes to the array change this map's lookups.
	 */
	public int[] getMapCharCodeToUnicode() {
		return mapCharCodeToUnicode;
	}

	public int getMinChar() {
		return minChar;
	}

	public int getMaxChar() {
		return maxChar;
	}

	public int[][] getSpaceRanges() {
		return spaceRanges;
	}

	/**
	 * Turns a hex operand into a code. Three digits are padded on the right, so "123" reads as
	 * 0x1230. Up to four digits parse as one value, and five or six keep only the first four.
	 * Longer text is split into chars, stored in srcCode2MultiCharsCode and returned as
	 * START_MULTICHAR_CODE plus its index.
	 */
	private int parseCharacter(StringBuilder sb) {
		if (sb.length() % 4 == 3) {
			sb.append('0');
		}
		if (sb.length() <= 4) {
			return Integer.parseInt(sb.toString(), 16);
		}
		else if (sb.length() / 4 == 1) {
			return Integer.parseInt(sb.toString().substring(0, 4), 16);
		}
		char[] charArray = getCharArray(sb);
		int i = srcCode2MultiCharsCode.size() + START_MULTICHAR_CODE;
		srcCode2MultiCharsCode.add(charArray);
		return i;
	}

	/**
	 * Splits hex text into chars of four hex digits each, so "00410042" yields {0x41, 0x42} while
	 * "0041" yields the single char 0x41. Temporary storage has maxIndex / 2 slots and is trimmed
	 * to the count actually filled.
	 */
	private char[] getCharArray(StringBuilder sb) {
		boolean isFirstChar = true;
		char[] tempResult = null;
		int tempResultNum = 0;
		char firstChar = ' ';
		int prevPos = 0;
		int maxIndex = sb.length() - 1;
		for (int i = 0; i <= maxIndex; i++) {
			char ch = sb.charAt(i);
			// A group ends at a space, after its fourth digit, or at the last character.
			if (ch == ' ' || (i - prevPos == 3) || (i == maxIndex)) {
				if (i == prevPos) {
					prevPos++;
					continue;
				}
				if (isFirstChar) {
					isFirstChar = false;
					firstChar = (char) Integer.parseInt(sb.substring(prevPos, i + (ch == ' ' ? 0 : 1)), 16);
				}
				else {
					if (tempResult == null) {
						tempResult = new char[maxIndex / 2];
						tempResult[tempResultNum++] = firstChar;
					}
					tempResult[tempResultNum++] = (char) Integer.parseInt(sb.substring(prevPos, i + (ch == ' ' ? 0 : 1)), 16);
				}
				prevPos = i + (ch == ' ' ? 0 : 1);
			}
		}
		if (tempResult != null) {
			char[] charArray = new char[tempResultNum];
			System.arraycopy(tempResult, 0, charArray, 0, tempResultNum);
			return charArray;
		}
		return new char[] {
				firstChar
		};
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/**
	 * Appends the text for one code to sb and returns how many chars were appended, or 0 when a
	 * parsed stream's code lies outside the array or is undefined. A multi-char reference appends
	 * its whole stored sequence; identity and undefined named mappings append the code unchanged.
	 */
	public int addUnicodeValues(char charCode, StringBuilder sb) {
		switch (getType()) {
			case COMPLIANCE_FORM: {
				if (cidMap != null) {
					sb.append(cidMap.map(charCode));
					return 1;
				}
				if (charCode == 3328) {
					// byte-swapped carriage return
					charCode = '\r';
				}
				if (charCode < minChar || charCode >= minChar + mapCharCodeToUnicode.length) {
					return 0;
				}
				int code = mapCharCodeToUnicode[charCode - minChar];
				if (code == CHAR_NOT_DEFINED) {
					return 0;
				}
				if ((code & START_MULTICHAR_CODE) != 0) {
					char[] multiCharsCode = srcCode2MultiCharsCode.get(code - START_MULTICHAR_CODE);
					sb.append(multiCharsCode);
					return multiCharsCode.length;
				}

				sb.append((char) code);
				return 1;
			}

			case DERIVED_FROM_CMAP:
				sb.append((char) mapCharCodeToUnicode[charCode]);
				return 1;

			default: {
				sb.append(charCode);
				return 1;
			}
		}
	}

	/**
	 * Reads a destination at position: either one <hex> string, giving a BFRange with a single
	 * char sequence, or a list of <hex> strings closed by ']', giving one sequence per entry.
	 * Spaces inside the angle brackets are kept for getCharArray. Any other character throws, and
	 * running out of text returns null.
	 */
	private BFRange readBFRange(final String text, int minCode, int maxCode) {
		while (Character.isWhitespace(text.charAt(position))) {
			position++;
		}
		StringBuilder sb = new StringBuilder();
		char ch = text.charAt(position);
		List< char[] > multiCharCodeRange = null;
		if (ch == '[') {
			multiCharCodeRange = new ArrayList< char[] >();
			position++;
		}
		int length = text.length();
		while (position < length) {
			while (Character.isWhitespace(text.charAt(position))) {
				position++;
			}
			ch = text.charAt(position++);
			if (ch == '<') {
				while (position < text.length()) {
					ch = text.charAt(position++);
					if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F') || ch == ' ') {
						sb.append(ch);
					}
					else {
						break;
					}
				}
				while (Character.isWhitespace(ch)) {
					ch = text.charAt(position++);
				}
				if (ch == '>') {
					char[] bfChar = getCharArray(sb);
					if(multiCharCodeRange == null){
						return new BFRange(minCode, maxCode, bfChar);
					}
					multiCharCodeRange.add(bfChar);
					// The buffer is cleared so that the next list entry starts empty.
					sb.setLength(0);
					continue;
				}
				throw new IllegalStateException("hex value is not defined");
			}
			else if (ch == ']') {
				return new BFRange(minCode, maxCode, multiCharCodeRange);
			}
			else {
				throw new IllegalStateException("char array is not defined");
			}
		}
		return null;
	}

	/**
	 * Widens minChar and maxChar to include srcCode; the first call sets both.
	 */
	private void checkMinAndMaxSrcCode(int srcCode) {
		if (minChar == CHAR_NOT_DEFINED || srcCode < minChar) {
			minChar = srcCode;
		}
		if (maxChar == CHAR_NOT_DEFINED || srcCode > maxChar) {
			maxChar = srcCode;
		}
	}

	/**
	 * Stores a destination for srcCode and returns the stored value. One char is stored as itself;
	 * longer arrays are appended to srcCode2MultiCharsCode and stored as a reference, such as
	 * 0x10002 when two sequences already exist. srcCode must lie between minChar and maxChar.
	 */
	int addCharArray(final int srcCode, char[] charArray) {
		int toSet = 0;
		if (charArray.length == 1) {
			toSet = charArray[0];
		}
		else {
			toSet = START_MULTICHAR_CODE + srcCode2MultiCharsCode.size();
			srcCode2MultiCharsCode.add(charArray);
		}
		setUnicodeMappingCode(srcCode, toSet);
		return toSet;
	}

	/**
	 * The slot index is the code minus minChar; with minChar 0x20, code 0x41 goes to slot 0x21.
	 */
	private void setUnicodeMappingCode(int srcCode, int toSet) {
		mapCharCodeToUnicode[srcCode - minChar] = toSet;
	}

	/**
	 * byteCount must be 1 to 4, matching the four slots of charCodeSizeAvailable.
	 */
	private void setByteCount(int byteCount) {
		charCodeSizeAvailable[byteCount - 1] = true;
	}

	/**
	 * Reports whether any bfrange or bfchar source code of this byte length was read, for the same
	 * range of 1 to 4.
	 */
	public boolean hasCharacterCodes(int byteCount) {
		return charCodeSizeAvailable[byteCount - 1];
	}

}
