/*
 * Holds a paint and, on execute, passes it to the renderer as the fill paint, returning no drawn
 * region.
 */
package com.sun.pdfview.command;

import com.sun.pdfview.PDFPaint;
import com.sun.pdfview.PDFRenderer;

import java.awt.geom.Rectangle2D;

/**
 * Implements command to set fill paint
 */
public class PDFFillPaintCmd extends PDFCmd {

	private PDFPaint paint;

	public PDFFillPaintCmd(PDFPaint paint) {
		this.paint = paint;
	}

	@Override
	public Rectangle2D execute(PDFRenderer renderer) {
		renderer.setFillPaint(paint);
		return null;
	}
}
