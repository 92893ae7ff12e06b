/*
 * Records where one OpenType font file's tables lie and reads its full font names. The pool calls
 * setNumberTables, then readTableRecords with the buffer just past the offset table header; only
 * tables named in OTFTABLE are kept. getFontNames relies on a name table having been recorded. The
 * instance also carries the file path for later loading and caches a PDFFont built from it.
 */
package com.sun.pdfview.font.otf;

import com.sun.pdfview.FileBuffer;
import com.sun.pdfview.font.PDFFont;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OTFInfo {
	private String fontPath;
	private int numTables;
	private Map<OTFTABLE, TableLocation> tables = new HashMap<>();
	private PDFFont pdfFont;

	OTFInfo(String fontPath) {
		this.fontPath = fontPath;
	}

	void readTableRecords(FileBuffer buffer) throws IOException {
		for (int i = 0; i < numTables; i++) {
			readTableRecord(buffer);
		}
	}

	/**
	 * Each record is 16 bytes: a 4-byte tag, a 4-byte checksum that is skipped, then offset and
	 * length.
	 */
	private void readTableRecord(FileBuffer buf) throws IOException {
		byte[] tbTag = new byte[4];
		buf.get(tbTag);
		// After upper-casing and trimming, 'name' matches NAME and 'CFF ' matches CFF; any tag
		// without an enum constant makes valueOf throw and is dropped.
		String tag = new String(tbTag).replace('/', '_');
		buf.position(buf.position() + 4);
		int offset = buf.getInt();
		int length = buf.getInt();
		try {
			OTFTABLE table = OTFTABLE.valueOf(tag.toUpperCase().trim());
			if (table != null) {
				TableLocation location = new TableLocation(offset, length);
				tables.put(table, location);
			}
		} catch (IllegalArgumentException e) {
			// table not of interest
		}
	}

	@Nonnull
	List<String> getFontNames(FileBuffer buffer) {
		List<String> names = new ArrayList<>();
		String name = null;
		int offset = tables.get(OTFTABLE.NAME).getOffset();
		// Skips the 2-byte format field; count and storage offset follow, then the 12-byte name
		// records.
		buffer.position(offset + 2);// skip
		short count = buffer.getShort();
		short storageOffset = buffer.getShort();
		for (int i = 0; i < count; i++) {
			short platform = buffer.getShort();
			short encoding = buffer.getShort();
			buffer.getShort();// language
			short nameID = buffer.getShort();
			// Four shorts of the record have been read, so other name IDs skip the remaining
			// length and offset to reach the next record.
			switch (nameID) {
			case 4:// Full Font Name, get the font name
				short nameLength = buffer.getShort();
				short nameRecordOffset = buffer.getShort();
				// Mark and reset return the position to the next record after the string is read
				// from the storage area.
				buffer.mark();
				int fullNameOffset = offset + storageOffset + nameRecordOffset;
				// These platform and encoding pairs are read as two-byte characters; all others as
				// one byte per character in Latin-1.
				if (platform == 0 || platform == 3 || platform == 2 && encoding == 1)
					name = readUnicodeString(fullNameOffset, nameLength, buffer);
				else
					name = readByteStringLatin1(fullNameOffset, nameLength, buffer);
				// The same full name stored for several platforms is kept only once.
				if (!names.contains(name))
					names.add(name);
				buffer.reset();
				break;
			default:
				buffer.position(buffer.position() + 4);// skip
				break;
			}
		}
		return names;
	}

	private String readUnicodeString(int offset, int length, FileBuffer buffer) {
		StringBuilder sb = new StringBuilder();
		// An odd length drops the last byte; e.g. length 11 reads 5 chars.
		int charCount = length / 2;
		buffer.position(offset);
		for (int j = 0; j < charCount; j++) {
			char c = buffer.getChar();
			sb.append(c);
		}
		return sb.toString();
	}

	private String readByteStringLatin1(int offset, int length, FileBuffer buf) {
		byte bs[] = new byte[length];
		try {
			buf.position(offset);
			buf.get(bs);
			return new String(bs, "ISO-8859-1");
		} catch (Exception e) {
			throw new RuntimeException("can't read string: " + e.getMessage());
		}
	}

	void setNumberTables(short numTables) {
		this.numTables = numTables;
	}

	String getFontPath() {
		return fontPath;
	}

	@Nullable
	PDFFont getPDFFont() {
		return pdfFont;
	}

	void setPDFFont(PDFFont pdfFont) {
		this.pdfFont = pdfFont;
	}

	/**
	 * Only fonts with a CFF table are accepted; readFontInfo returns null for the others.
	 */
	boolean isType1CFont() {
		return tables.containsKey(OTFTABLE.CFF);
	}
}
