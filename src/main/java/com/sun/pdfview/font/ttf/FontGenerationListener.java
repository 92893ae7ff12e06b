package com.sun.pdfview.font.ttf;

import java.awt.Font;

/**
 * Told each time an AWT font is built from the glyph outlines of a PDF font.
 */
public interface FontGenerationListener {

	/**
	 * @param font the font created from fontData
	 * @param fontData the TrueType file the font was created from
	 */
	void fontGenerated(Font font, byte[] fontData);
}
