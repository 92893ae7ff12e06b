/*
 * Maps each glyph index to a font dictionary id; the range setter fills startPos inclusive up to
 * endPos exclusive.
 */
package com.sun.pdfview.font.cidcff;

public class FontDictSelector {

	private int[] fontDictIds;

	public FontDictSelector(int size) {
		fontDictIds = new int[size];
	}

	public int getFontDictId(int i) {
		return fontDictIds[i];
	}

	public void setFontDict(int pos, int Id) {
		fontDictIds[pos] = Id;

	}

	public void setFontDict(int startPos, int endPos, int Id) {
		for (int i = startPos; i < endPos; i++) {
			fontDictIds[i] = Id;
		}

	}
	
}
