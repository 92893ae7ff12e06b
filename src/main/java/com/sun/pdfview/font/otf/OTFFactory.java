package com.sun.pdfview.font.otf;

import com.sun.pdfview.PDFObject;
import com.sun.pdfview.font.PDFFont;
import com.sun.pdfview.font.PDFFontDescriptor;

import inet.PDFDecrypter;
import inet.PDFFontToUnicodeMap;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

public class OTFFactory {
	/**
	 * try to find OTF font
	 * 
	 * @param fontName
	 *            name of font
	 * @param baseObj
	 *            object
	 * @param fd
	 *            desc of font
	 * @param decrypter
	 *            decrypter of the document
	 * @param toUnicodeMap
	 *            unicode mapping of the font
	 * @return PDFFont object
	 */
	@Nullable
	public static synchronized PDFFont getOTFFont(String fontName, PDFObject baseObj, PDFFontDescriptor fd,
			PDFDecrypter decrypter, PDFFontToUnicodeMap toUnicodeMap) {
		PDFFont font = null;
		// Turns "#20" escapes back into spaces so the name can match the full font names read from
		// the name table.
		fontName = fontName.replace("#20", " ");
		OTFInfo fontInfo = OTFPool.getFontInfo(fontName);
		// Fonts that OTFPool has not registered give null.
		if (fontInfo != null) {
			font = fontInfo.getPDFFont();
			// The first font created is cached on the shared OTFInfo for its AWT font; later requests
			// under the same name get a font of their own with their descriptor, style and unicode
			// map, so each font dictionary keeps its encoding.
			if (font == null) {
				try {
					font = createOTFBasedOnAwt(fontName, baseObj, fd, decrypter, toUnicodeMap, fontInfo);
					fontInfo.setPDFFont(font);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				font = new OTFBasedOnAwt(fontName, baseObj, fd, decrypter, toUnicodeMap, font.getAWTFont(),
						fd.calculateStyle());
			}
		}
		return font;
	}

	/**
	 * create new font from the font file
	 * 
	 * @param fontName
	 * @param baseObj
	 * @param fd
	 * @param decrypter
	 * @param toUnicodeMap
	 * @param fontInfo
	 * @return PDFFont
	 * @throws IOException
	 * @throws FontFormatException
	 */
	private static PDFFont createOTFBasedOnAwt(String fontName, PDFObject baseObj, PDFFontDescriptor fd,
			PDFDecrypter decrypter, PDFFontToUnicodeMap toUnicodeMap, OTFInfo fontInfo)
			throws FontFormatException, IOException {
		// Loads the file as TRUETYPE_FONT even though the pool only accepts CFF-based OpenType
		// files.
		Font font = Font.createFont(Font.TRUETYPE_FONT, new File(fontInfo.getFontPath()));
		int style = fd.calculateStyle();
		return new OTFBasedOnAwt(fontName, baseObj, fd, decrypter, toUnicodeMap, font, style);
	}
}
