/*
 * Presents an AWT Font as a PDFFont, building each glyph by laying out one character with that
 * font and taking its outline and width. The style and unicode map are stored as given and
 * returned unchanged, so several instances can share one AWT font while each keeps its own
 * descriptor, style and mapping.
 */
package com.sun.pdfview.font.otf;

import com.sun.pdfview.PDFObject;
import com.sun.pdfview.font.PDFFont;
import com.sun.pdfview.font.PDFFontDescriptor;
import com.sun.pdfview.font.PDFGlyph;

import inet.PDFDecrypter;
import inet.PDFFontToUnicodeMap;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public class OTFBasedOnAwt extends PDFFont {
	private int fontStyle = Font.PLAIN;
	private Font awtFont;
	private PDFFontToUnicodeMap toUnicodeMap;
	/**
	 * Divisor for the measured advance; at 1 the width is used as measured.
	 */
	private static final int FONT_SIZE = 1;

	OTFBasedOnAwt(String name, PDFObject baseObj, PDFFontDescriptor fd, PDFDecrypter decrypter,
			PDFFontToUnicodeMap toUnicodeMap, Font awtFont, int fontStyle) {
		super(name, fd);
		this.toUnicodeMap = toUnicodeMap;
		this.awtFont = awtFont;
		this.fontStyle = fontStyle;
	}

	@Override
	public PDFGlyph getGlyph(char cid, String id, boolean vertical) {
		// Identity transform, no antialiasing and fractional metrics, so widths are not rounded to
		// whole pixels.
		FontRenderContext frc = new FontRenderContext(null, false, true);
		String glyphStr = Character.toString(cid);
		// Scaling y by -1 turns AWT's downward y axis into an upward one.
		Shape glyphShape = new TextLayout(glyphStr, getAWTFont(), frc).getOutline(AffineTransform.getScaleInstance(1, -1));
		GeneralPath path = new GeneralPath(glyphShape);
		// The advance is the width of the glyph's string bounds, and it is placed on the x axis
		// whatever the vertical flag is.
		float advance = (float) getAWTFont()
				.getStringBounds(glyphStr, frc).getWidth() / FONT_SIZE;
		Point2D.Float pf = new Point2D.Float(advance, 0.0f);

		return new PDFGlyph(cid, id, path, pf);
	}

	@Override
	public int getStyle() {
		return fontStyle;
	}

	@Override
	public PDFFontToUnicodeMap getUnicodeMapping() {
		return toUnicodeMap;
	}

	@Override
	public Font getAWTFont() {
		return awtFont;
	}
}
