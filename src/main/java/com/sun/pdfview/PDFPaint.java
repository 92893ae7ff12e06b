package com.sun.pdfview;

import java.awt.Paint;

/**
 * The paint of a fill or stroke: a colour, a shading or a tiling pattern.
 */
public class PDFPaint {

	/**
	 * Held as given, null included; getPaint and getDevicePaint then return null.
	 */
	private final Paint paint;

	public PDFPaint(Paint paint) {
		this.paint = paint;
	}

	public Paint getPaint() {
		return paint;
	}

	/**
	 * The paint to draw with on the renderer's device, where the renderer's Graphics2D keeps the
	 * identity transform. A colour is the same everywhere; patterns and shadings are placed by the
	 * renderer's transforms.
	 */
	public Paint getDevicePaint(PDFRenderer renderer) {
		return getPaint();
	}
}
