/*
 * Tables the parser records, each tied to its four-character OpenType tag.
 */
package com.sun.pdfview.font.otf;

public enum OTFTABLE {
	NAME("name"), CFF("CFF ");

	private String tableName;

	OTFTABLE(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public String toString() {
		return tableName;
	}
}
