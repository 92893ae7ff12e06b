/*
 * Maps character codes to glyph names and Unicode values by delegating to FontSupport's
 * ZapfDingbats encoding lookups.
 */
package com.sun.pdfview.font;

public class ZapfDingbatsCharMapper implements ICharMapper {

	@Override
	public String getCharName(char ch) {
		return FontSupport.getCharNameFromZapfDingbatsEncoding(ch);
	}

	@Override
	public int getUnicodeValue(char ch) {
		return FontSupport.getUnicodeFromZapfDingbatsEncoding(ch);
	}

}
