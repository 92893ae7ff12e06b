package com.sun.pdfview.font.otf;

/**
 * Offset and length of one table in an OpenType file.
 */
public class TableLocation {
	/**
	 * Both values are in bytes; the offset counts from the start of the file.
	 */
	private int offset;
	private int length;

	public TableLocation(int offset, int length) {
		this.offset = offset;
		this.length = length;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}
}
