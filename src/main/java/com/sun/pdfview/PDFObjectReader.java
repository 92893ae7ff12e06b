/*
 * Tokenises a byte buffer into PDFObjects one at a time, with readObject as the single entry
 * point. It reads the first byte, then hands off to a reader for names, strings, numbers, arrays
 * and dictionaries, and the last two call readObject recursively. Closing brackets, ">>" and
 * unknown words come back as KEYWORD objects, so callers and the array and dictionary readers can
 * find the end of each structure. Numbers may look ahead for "n g R" and rewind the buffer when no
 * reference follows. A dictionary that is followed by "stream" also pulls in the stream data.
 * Strings are decrypted with whatever setDecryption set last.
 */
package com.sun.pdfview;

import inet.PDFDecrypter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads PDF objects from a buffer: the objects of a file and the operands and operators of a
 * content stream. Bare words other than true, false and null come back as keywords.
 */
class PDFObjectReader {

	private final PDFFile owner;
	private final IDataBuffer buf;
	/** Whether "n g R" is read as a reference; content streams have none. */
	private final boolean references;
	/**
	 * While null, strings are kept exactly as read.
	 */
	private PDFDecrypter decrypter;
	private int objNum;
	private int objGen;

	PDFObjectReader(PDFFile owner, IDataBuffer buf, boolean references) {
		this.owner = owner;
		this.buf = buf;
		this.references = references;
	}

	/**
	 * Strings read from now on are decrypted as those of object objNum, objGen.
	 */
	void setDecryption(PDFDecrypter decrypter, int objNum, int objGen) {
		// Must be called before reading each encrypted object, because the key depends on that
		// object's number and generation.
		this.decrypter = decrypter;
		this.objNum = objNum;
		this.objGen = objGen;
	}

	IDataBuffer getBuffer() {
		return buf;
	}

	static boolean isDelimiter(int c) {
		return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{'
				|| c == '}' || c == '/' || c == '%';
	}

	private int peek() {
		// Returns the byte as 0..255 so it never collides with -1, which marks the end of the
		// data.
		return buf.hasRemaining() ? buf.get(buf.position()) & 0xff : -1;
	}

	private int next() {
		return buf.hasRemaining() ? buf.get() & 0xff : -1;
	}

	/**
	 * Skips white space and comments; returns the next byte without consuming it, -1 at the end.
	 */
	int skipWhiteSpace() {
		int c;
		while ((c = peek()) >= 0) {
			if (PDFFile.isWhiteSpace(c)) {
				next();
			} else if (c == '%') {
				// A comment runs up to the line end but not over it; the end-of-line byte is left
				// for the next pass of the loop.
				while ((c = peek()) >= 0 && c != '\r' && c != '\n') {
					next();
				}
			} else {
				break;
			}
		}
		return c;
	}

	/**
	 * The next object, or null at the end of the data.
	 */
	PDFObject readObject() throws IOException {
		int c = skipWhiteSpace();
		if (c < 0) {
			return null;
		}
		// Consumes the byte that skipWhiteSpace only peeked at, so every reader below starts just
		// after the first character.
		next();
		switch (c) {
		case '/':
			return new PDFObject(owner, PDFObject.NAME, readName());
		case '(':
			return string(readLiteralString(), false);
		case '<':
			if (peek() == '<') {
				next();
				return readDictionary();
			}
			return string(readHexString(), true);
		case '[':
			return readArray();
		// ">>" and ">" come back as keywords; readDictionary looks for ">>" to end a dictionary.
		case '>':
			if (peek() == '>') {
				next();
				return keyword(">>");
			}
			return keyword(">");
		case ']':
		case ')':
		case '{':
		case '}':
			return keyword(String.valueOf((char) c));
		default:
			// A number may start with a digit, sign or dot, so ".5" and "-3" are both read as
			// numbers.
			if ((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.') {
				return readNumber(c);
			}
			String word = readWord(c);
			if ("true".equals(word)) {
				return new PDFObject(owner, PDFObject.BOOLEAN, Boolean.TRUE);
			} else if ("false".equals(word)) {
				return new PDFObject(owner, PDFObject.BOOLEAN, Boolean.FALSE);
			} else if ("null".equals(word)) {
				// Every null shares the one NULL_OBJECT, which has no owner file.
				return PDFObject.NULL_OBJECT;
			}
			return keyword(word);
		}
	}

	private PDFObject keyword(String word) {
		return new PDFObject(owner, PDFObject.KEYWORD, word);
	}

	static boolean isKeyword(PDFObject obj, String word) {
		// toString of a keyword is its bare word, so this compares the word itself.
		return obj != null && obj.isKeyword() && word.equals(obj.toString());
	}

	private PDFObject string(byte[] bytes, boolean hexForm) {
		// Decrypts a copy, so the caller's bytes stay unchanged; empty strings are not passed to
		// the decrypter.
		if (decrypter != null && bytes.length > 0) {
			bytes = decrypter.decrypt(bytes.clone(), bytes.length, objNum, objGen);
		}
		StringBuilder sb = new StringBuilder(bytes.length);
		for (byte b : bytes) {
			// Each byte becomes one char in 0..255, as PDFObject expects for strings.
			sb.append((char) (b & 0xff));
		}
		PDFObject obj = new PDFObject(owner, PDFObject.STRING, sb.toString());
		obj.setHexForm(hexForm);
		return obj;
	}

	private String readWord(int first) {
		StringBuilder sb = new StringBuilder();
		sb.append((char) first);
		int c;
		while ((c = peek()) >= 0 && !PDFFile.isWhiteSpace(c) && !isDelimiter(c)) {
			sb.append((char) next());
		}
		return sb.toString();
	}

	private String readName() {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = peek()) >= 0 && !PDFFile.isWhiteSpace(c) && !isDelimiter(c)) {
			next();
			// A #xx escape gives one character, so "/A#20B" reads as "A B"; when two hex digits do
			// not follow, the '#' is kept as it is.
			if (c == '#' && buf.remaining() >= 2) {
				int hi = Character.digit(buf.get(buf.position()), 16);
				int lo = Character.digit(buf.get(buf.position() + 1), 16);
				if (hi >= 0 && lo >= 0) {
					next();
					next();
					c = hi * 16 + lo;
				}
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	private PDFObject readNumber(int first) {
		StringBuilder sb = new StringBuilder();
		sb.append((char) first);
		int c;
		// A '+' is accepted only as the first character; '-' and '.' may repeat, and parseNumber
		// sorts them out.
		while ((c = peek()) >= 0 && ((c >= '0' && c <= '9') || c == '.' || c == '-')) {
			sb.append((char) next());
		}
		double value = parseNumber(sb.toString());
		// Only an unsigned integer can start a reference; the reader looks ahead for a generation
		// number and then an 'R' that stands alone.
		if (references && sb.indexOf(".") < 0 && first != '-' && first != '+') {
			int mark = buf.position();
			int gen = readInteger();
			if (gen >= 0 && skipWhiteSpace() == 'R') {
				next();
				int after = peek();
				// "1 0 RG" is not a reference, because 'G' follows the 'R'; the buffer rewinds and
				// 1 is returned as a plain number.
				if (after < 0 || PDFFile.isWhiteSpace(after) || isDelimiter(after)) {
					return new PDFObject(owner, PDFObject.INDIRECT, new PDFXref((int) value, gen));
				}
			}
			// Rewinds so the generation number and anything after it are read again as objects of
			// their own.
			buf.position(mark);
		}
		return new PDFObject(owner, PDFObject.NUMBER, Double.valueOf(value));
	}

	/**
	 * Reads an unsigned integer after white space; -1 when none follows.
	 */
	int readInteger() {
		// Returns -1 and consumes nothing but white space when the next byte is not a digit.
		int c = skipWhiteSpace();
		if (c < '0' || c > '9') {
			return -1;
		}
		long value = 0;
		while ((c = peek()) >= '0' && c <= '9') {
			value = value * 10 + (next() - '0');
		}
		return (int) value;
	}

	private static double parseNumber(String s) {
		// tolerates doubled signs and stray minus signs inside the number, as writers produce them
		boolean negative = false;
		int i = 0;
		// All leading signs are consumed, and any '-' among them negates; "+-3" gives -3 and "--5"
		// gives -5.
		while (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
			negative |= s.charAt(i) == '-';
			i++;
		}
		double value = 0;
		double scale = 0;
		for (; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '.') {
				// A second dot ends the number, so "1.2.3" gives 1.2.
				if (scale != 0) {
					break;
				}
				scale = 1;
			} else if (ch >= '0' && ch <= '9') {
				if (scale != 0) {
					scale /= 10;
					value += (ch - '0') * scale;
				} else {
					// A '-' after the first digit is skipped, so "5-3" gives 53.
					value = value * 10 + (ch - '0');
				}
			}
		}
		return negative ? -value : value;
	}

	private byte[] readLiteralString() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Unescaped parentheses nest, so "(a(b)c)" reads as a(b)c and ends only at the balancing
		// ')'.
		int depth = 1;
		int c;
		while ((c = next()) >= 0) {
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				if (--depth == 0) {
					break;
				}
			} else if (c == '\\') {
				c = next();
				switch (c) {
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				// A backslash before a line end joins the lines; nothing is written for it.
				case '\r':
					if (peek() == '\n') {
						next();
					}
					continue;
				case '\n':
					continue;
				default:
					// An octal escape takes up to three digits; "\101" gives 65 and "\0053" gives
					// 5 and then '3'. Values above 255 keep their low byte.
					if (c >= '0' && c <= '7') {
						int value = c - '0';
						for (int i = 0; i < 2 && peek() >= '0' && peek() <= '7'; i++) {
							value = value * 8 + (next() - '0');
						}
						c = value & 0xff;
					}
				}
				// A backslash as the last byte of the data ends the string.
				if (c < 0) {
					break;
				}
			} else if (c == '\r') {
				// an end of line inside a string is read as a single line feed
				if (peek() == '\n') {
					next();
				}
				c = '\n';
			}
			out.write(c);
		}
		return out.toByteArray();
	}

	private byte[] readHexString() {
		ByteArrayOutputStream digits = new ByteArrayOutputStream();
		int c;
		// Every byte up to '>' goes to asciiHex, which turns the digits into bytes.
		while ((c = next()) >= 0 && c != '>') {
			digits.write(c);
		}
		return PDFDecoder.asciiHex(digits.toByteArray());
	}

	private PDFObject readArray() throws IOException {
		List<PDFObject> elements = new ArrayList<PDFObject>();
		PDFObject obj;
		// An array ends at "]" or at the end of the data, whichever comes first.
		while ((obj = readObject()) != null && !isKeyword(obj, "]")) {
			elements.add(obj);
		}
		return new PDFObject(owner, PDFObject.ARRAY, elements.toArray(new PDFObject[elements.size()]));
	}

	private PDFObject readDictionary() throws IOException {
		Map<String, PDFObject> dict = new LinkedHashMap<String, PDFObject>();
		PDFObject key;
		// Reads key/value pairs until ">>"; a pair whose key is not a name is dropped, and a
		// missing value ends the dictionary.
		while ((key = readObject()) != null && !isKeyword(key, ">>")) {
			PDFObject value = readObject();
			if (value == null || isKeyword(value, ">>")) {
				break;
			}
			if (key.getType() == PDFObject.NAME) {
				dict.put(key.getStringValue(), value);
			}
		}
		// a dictionary followed by the keyword stream is the dictionary of a stream
		int mark = buf.position();
		// After a dictionary, the reader peeks for "stream"; any other word starting with 's'
		// makes it rewind to mark.
		if (skipWhiteSpace() == 's') {
			next();
			if ("stream".equals(readWord('s'))) {
				return new PDFObject(owner, dict, readStreamData(dict));
			}
		}
		buf.position(mark);
		return new PDFObject(owner, PDFObject.DICTIONARY, dict);
	}

	private byte[] readStreamData(Map<String, PDFObject> dict) throws IOException {
		// Skips the end of line after "stream" (CR, LF or CRLF), so the data starts at its first
		// byte.
		if (peek() == '\r') {
			next();
		}
		if (peek() == '\n') {
			next();
		}
		int start = buf.position();
		PDFObject lengthObj = dict.get("Length");
		// A /Length given as a reference is resolved through the owner file by getIntValue.
		int length = lengthObj == null ? -1 : lengthObj.getIntValue();
		// /Length is trusted only when "endstream" follows it after optional white space; a
		// missing value, a negative value or one past the buffer's end also triggers the search.
		if (length < 0 || start + length > buf.limit() || !endstreamAt(start + length)) {
			// a wrong /Length: the data ends at the end of line before the keyword endstream
			int end = indexOf(start, "endstream");
			// Strips one LF and then one CR; with data starting at 100 and "\r\nendstream" at 148,
			// the length is 48.
			if (end > start && buf.get(end - 1) == '\n') {
				end--;
			}
			if (end > start && buf.get(end - 1) == '\r') {
				end--;
			}
			length = end - start;
		}
		byte[] data = new byte[length];
		buf.get(data);
		// Moves past "endstream"; when it is not found, indexOf returns the limit and the position
		// stays at the limit.
		buf.position(Math.min(buf.limit(), indexOf(buf.position(), "endstream") + "endstream".length()));
		return data;
	}

	private boolean endstreamAt(int pos) {
		while (pos < buf.limit() && PDFFile.isWhiteSpace(buf.get(pos) & 0xff)) {
			pos++;
		}
		return matches(pos, "endstream");
	}

	private boolean matches(int pos, String word) {
		// A word that would run past the limit never matches, so a keyword cut off at the end is
		// not found.
		if (pos + word.length() > buf.limit()) {
			return false;
		}
		for (int i = 0; i < word.length(); i++) {
			if (buf.get(pos + i) != word.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private int indexOf(int pos, String word) {
		// Returns buf.limit() when the word does not occur from pos onwards.
		while (pos < buf.limit() && !matches(pos, word)) {
			pos++;
		}
		return pos;
	}
}
