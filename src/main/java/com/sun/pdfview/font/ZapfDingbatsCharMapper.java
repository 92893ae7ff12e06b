package com.sun.pdfview.font;

/**
 * Maps character codes through the ZapfDingbats encoding tables held by FontSupport.
 */
public class ZapfDingbatsCharMapper implements ICharMapper {

	@Override
	public String getCharName(char cid) {
		return FontSupport.getCharNameFromZapfDingbatsEncoding(cid);
	}

	@Override
	public int getUnicodeValue(char cid) {
		return FontSupport.getUnicodeFromZapfDingbatsEncoding(cid);
	}

}
