/*
 * Applies the filters named in /Filter to stream data, in order, pairing each filter with the
 * /DecodeParms entry at the same index, or with a single parameter dictionary that serves them
 * all. Flate and LZW output goes through predict, which undoes a PNG or TIFF predictor. A DCT
 * filter stops the chain and returns its input unchanged, so the image code gets JPEG bytes. isDCT
 * lets callers learn this in advance from the last filter name.
 */
package com.sun.pdfview;

import inet.RLDecode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Decodes stream data through the filters named in the stream dictionary: FlateDecode and
 * LZWDecode (with PNG and TIFF predictors), ASCIIHexDecode, ASCII85Decode, RunLengthDecode and
 * Crypt. DCTDecode data is left encoded for the image code; any other filter is an error.
 */
class PDFDecoder {

	static byte[] decodeStream(PDFObject stream, byte[] data) throws IOException {
		PDFObject filter = stream.getDictRef("Filter");
		if (filter == null) {
			return data;
		}
		PDFObject params = stream.getDictRef("DecodeParms");
		PDFObject[] filters = filter.getArray();
		for (int i = 0; i < filters.length; i++) {
			String name = filters[i].getStringValue();
			PDFObject param = params == null ? null
					: params.getType() == PDFObject.ARRAY ? params.getAt(i) : params;
			if ("FlateDecode".equals(name) || "Fl".equals(name)) {
				data = predict(inflate(data), param);
			} else if ("LZWDecode".equals(name) || "LZW".equals(name)) {
				PDFObject early = param == null ? null : param.getDictRef("EarlyChange");
				// EarlyChange counts as on unless it is present and equal to 0.
				data = predict(lzw(data, early == null || early.getIntValue() != 0), param);
			} else if ("ASCIIHexDecode".equals(name) || "AHx".equals(name)) {
				data = asciiHex(data);
			} else if ("ASCII85Decode".equals(name) || "A85".equals(name)) {
				data = ascii85(data);
			} else if ("RunLengthDecode".equals(name) || "RL".equals(name)) {
				// The decoded bytes are copied out, from the buffer's position to its limit.
				IDataBuffer decoded = RLDecode.decode(ArrayBuffer.wrap(data));
				data = new byte[decoded.remaining()];
				decoded.get(data);
			} else if ("DCTDecode".equals(name) || "DCT".equals(name)) {
				// Returns at once, so filters listed after DCTDecode are not applied.
				return data;
			} else if (!"Crypt".equals(name)) {
				throw new PDFParseException("Unsupported filter: " + name);
			}
		}
		return data;
	}

	/** Whether the last filter of the stream leaves JPEG data. */
	static boolean isDCT(PDFObject stream) throws IOException {
		PDFObject filter = stream.getDictRef("Filter");
		if (filter == null) {
			return false;
		}
		PDFObject[] filters = filter.getArray();
		String last = filters[filters.length - 1].getStringValue();
		return "DCTDecode".equals(last) || "DCT".equals(last);
	}

	private static byte[] inflate(byte[] data) throws PDFParseException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		// Triple the input size is only a first capacity; the stream grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3);
		byte[] chunk = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(chunk);
				// No preset dictionary is ever supplied, so a stream that asks for one also stops
				// here.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					// a truncated stream keeps what was decoded so far
					break;
				}
				out.write(chunk, 0, n);
			}
		} catch (DataFormatException e) {
			// Output decoded before the format error is kept and returned; the method throws only
			// when nothing was decoded.
			if (out.size() == 0) {
				throw new PDFParseException("Bad FlateDecode data: " + e.getMessage());
			}
		} finally {
			// end() releases the inflater's native memory on every path.
			inflater.end();
		}
		return out.toByteArray();
	}

	/**
	 * Codes 0 to 255 are single bytes, 256 clears the table, 257 ends the data and new entries
	 * start at 258, up to 4096. Codes are read most significant bit first, 9 to 12 bits wide.
	 */
	private static byte[] lzw(byte[] data, boolean earlyChange) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3);
		byte[][] table = new byte[4096][];
		int tableSize = 258;
		int codeLength = 9;
		byte[] previous = null;
		long bits = 0;
		int bitCount = 0;
		int pos = 0;
		for (int i = 0; i < 256; i++) {
			table[i] = new byte[] { (byte) i };
		}
		while (true) {
			// Whole bytes are shifted in until one code is available; older bits stay in the long
			// but are masked off at extraction.
			while (bitCount < codeLength && pos < data.length) {
				bits = (bits << 8) | (data[pos++] & 0xff);
				bitCount += 8;
			}
			// Running out of input without an end code also ends decoding.
			if (bitCount < codeLength) {
				break;
			}
			// Takes the top codeLength of the pending bits; with 16 pending bits and 9-bit codes
			// the shift is 7.
			int code = (int) (bits >> (bitCount - codeLength)) & ((1 << codeLength) - 1);
			bitCount -= codeLength;
			if (code == 256) {
				tableSize = 258;
				codeLength = 9;
				// With no previous entry, the first code after a clear adds no table entry.
				previous = null;
				continue;
			}
			if (code == 257) {
				break;
			}
			byte[] entry;
			if (code < tableSize && table[code] != null) {
				entry = table[code];
			} else if (previous != null) {
				// A code not yet in the table must be the one about to be added: the previous
				// entry followed by its own first byte.
				entry = append(previous, previous[0]);
			} else {
				// An unknown code right after a clear, or at the start, ends decoding.
				break;
			}
			out.write(entry, 0, entry.length);
			if (previous != null && tableSize < 4096) {
				// Each code after the first adds the previous entry plus the first byte of the
				// current one.
				table[tableSize++] = append(previous, entry[0]);
			}
			previous = entry;
			// Early change widens codes one entry sooner: tableSize 511 gives 10-bit codes with
			// it, and 512 is needed without it.
			int limit = tableSize + (earlyChange ? 1 : 0);
			if (limit >= 2048) {
				codeLength = 12;
			} else if (limit >= 1024) {
				codeLength = 11;
			} else if (limit >= 512) {
				codeLength = 10;
			}
		}
		return out.toByteArray();
	}

	private static byte[] append(byte[] bytes, byte b) {
		byte[] result = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, result, 0, bytes.length);
		result[bytes.length] = b;
		return result;
	}

	static byte[] asciiHex(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2);
		int high = -1;
		for (byte b : data) {
			// '>' is the end-of-data marker.
			if (b == '>') {
				break;
			}
			int digit = Character.digit(b, 16);
			if (digit < 0) {
				// Characters that are not hex digits, such as white space, are skipped.
				continue;
			}
			if (high < 0) {
				high = digit;
			} else {
				// Two digits form one byte; for example "4F" gives 4 * 16 + 15 = 79.
				out.write(high * 16 + digit);
				high = -1;
			}
		}
		if (high >= 0) {
			// An odd final digit is padded with 0, so "A>" gives 0xA0.
			out.write(high * 16);
		}
		return out.toByteArray();
	}

	private static byte[] ascii85(byte[] data) throws PDFParseException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		long tuple = 0;
		int count = 0;
		for (int i = 0; i < data.length; i++) {
			int c = data[i] & 0xff;
			// '~' begins the "~>" end marker.
			if (c == '~') {
				break;
			} else if (c == 'z' && count == 0) {
				out.write(0);
				out.write(0);
				out.write(0);
				out.write(0);
			} else if (c >= '!' && c <= 'u') {
				// Each character from '!' to 'u' is a base-85 digit, its code minus 33.
				tuple = tuple * 85 + (c - '!');
				if (++count == 5) {
					// Five digits make four bytes.
					writeTuple(out, tuple, 4);
					tuple = 0;
					count = 0;
				}
			} else if (!PDFFile.isWhiteSpace(c)) {
				throw new PDFParseException("Bad character in ASCII85Decode data: " + c);
			}
		}
		// A lone final digit cannot form a byte and is dropped.
		if (count > 1) {
			// a final partial group is padded with 'u' and gives count - 1 bytes
			for (int i = count; i < 5; i++) {
				tuple = tuple * 85 + 84;
			}
			writeTuple(out, tuple, count - 1);
		}
		return out.toByteArray();
	}

	private static void writeTuple(ByteArrayOutputStream out, long tuple, int bytes) {
		for (int i = 0; i < bytes; i++) {
			// Bytes are written most significant first, taken from bits 31 to 24, then 23 to 16,
			// and so on.
			out.write((int) (tuple >> (24 - 8 * i)) & 0xff);
		}
	}

	/**
	 * Undoes the PNG (10 and up) or TIFF (2) predictor named in the decode parameters.
	 */
	private static byte[] predict(byte[] data, PDFObject params) throws IOException {
		if (params == null || params.getDictRef("Predictor") == null) {
			return data;
		}
		int predictor = params.getDictRef("Predictor").getIntValue();
		// Predictor 1 means no prediction.
		if (predictor < 2) {
			return data;
		}
		int colors = intParam(params, "Colors", 1);
		int bpc = intParam(params, "BitsPerComponent", 8);
		int columns = intParam(params, "Columns", 1);
		// bytesPerPixel is at least 1, so with 1-bit samples the left neighbour is the previous
		// byte.
		int bytesPerPixel = Math.max(1, (colors * bpc + 7) / 8);
		// Row length in bytes rounds up; for example 3 colours, 8 bits and 100 columns give 300.
		int rowLength = (colors * bpc * columns + 7) / 8;
		if (predictor == 2) {
			return tiffPredict(data, colors, bpc, columns, rowLength);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		byte[] previous = new byte[rowLength];
		byte[] row = new byte[rowLength];
		// Each PNG row is one filter-type byte followed by rowLength bytes.
		for (int pos = 0; pos < data.length; pos += rowLength + 1) {
			// The type byte is signed, so values above 127 become negative and, like type 0, take
			// the default case.
			int type = data[pos];
			// A short last row copies only the bytes present; the rest of the row stays zero, and
			// only n bytes are written.
			int n = Math.min(rowLength, data.length - pos - 1);
			Arrays.fill(row, (byte) 0);
			System.arraycopy(data, pos + 1, row, 0, n);
			for (int i = 0; i < rowLength; i++) {
				int left = i >= bytesPerPixel ? row[i - bytesPerPixel] & 0xff : 0;
				// previous starts all zero, so Up and Paeth in the first row treat the row above
				// as zeros.
				int up = previous[i] & 0xff;
				int upLeft = i >= bytesPerPixel ? previous[i - bytesPerPixel] & 0xff : 0;
				int raw = row[i] & 0xff;
				switch (type) {
				case 1:
					raw += left;
					break;
				case 2:
					raw += up;
					break;
				case 3:
					// The average is rounded down.
					raw += (left + up) / 2;
					break;
				case 4:
					raw += paeth(left, up, upLeft);
					break;
				default:
					break;
				}
				// The cast keeps the sum modulo 256.
				row[i] = (byte) raw;
			}
			out.write(row, 0, n);
			// Swapping reuses both arrays, and previous now holds the decoded row for the next Up,
			// Average or Paeth step.
			byte[] swap = previous;
			previous = row;
			row = swap;
		}
		return out.toByteArray();
	}

	/**
	 * Returns the neighbour closest to p = a + b - c, with ties going to a and then b; for a = 10,
	 * b = 20, c = 15, p is 15 and c is returned.
	 */
	private static int paeth(int a, int b, int c) {
		int p = a + b - c;
		int pa = Math.abs(p - a);
		int pb = Math.abs(p - b);
		int pc = Math.abs(p - c);
		if (pa <= pb && pa <= pc) {
			return a;
		}
		return pb <= pc ? b : c;
	}

	private static byte[] tiffPredict(byte[] data, int colors, int bpc, int columns, int rowLength) {
		// The input array is left untouched.
		byte[] out = data.clone();
		int mask = (1 << bpc) - 1;
		// A trailing partial row is left undecoded.
		for (int rowStart = 0; rowStart + rowLength <= out.length; rowStart += rowLength) {
			int[] left = new int[colors];
			for (int i = 0; i < columns * colors; i++) {
				int component = i % colors;
				int bit = i * bpc;
				// Each component adds the previous sample of the same component in its row, modulo
				// 2^bpc; with 8-bit grey samples 5, 1, 1 becomes 5, 6, 7.
				int value = (readBits(out, rowStart, bit, bpc) + left[component]) & mask;
				writeBits(out, rowStart, bit, bpc, value);
				left[component] = value;
			}
		}
		return out;
	}

	private static int readBits(byte[] data, int start, int bit, int count) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			int b = bit + i;
			// Bits are numbered from the most significant bit of each byte.
			value = (value << 1) | ((data[start + b / 8] >> (7 - b % 8)) & 1);
		}
		return value;
	}

	private static void writeBits(byte[] data, int start, int bit, int count, int value) {
		for (int i = 0; i < count; i++) {
			int b = bit + i;
			int set = (value >> (count - 1 - i)) & 1;
			int index = start + b / 8;
			// The target bit is cleared before the new value is ORed in, so other bits of the byte
			// are kept.
			data[index] = (byte) ((data[index] & ~(1 << (7 - b % 8))) | (set << (7 - b % 8)));
		}
	}

	private static int intParam(PDFObject params, String key, int defaultValue) throws IOException {
		PDFObject obj = params.getDictRef(key);
		return obj == null ? defaultValue : obj.getIntValue();
	}
}
