package com.sun.pdfview;

import java.awt.Paint;

/**
 * The paint of a fill or stroke: a colour, a shading or a tiling pattern.
 */
public class PDFPaint {

	private final Paint paint;

	public PDFPaint(Paint paint) {
		this.paint = paint;
	}

	public Paint getPaint() {
		return paint;
	}
}
