/*
 * Stores a paint and, when executed, makes it the renderer's stroke paint. Nothing is drawn, so
 * the bounds are null.
 */
package com.sun.pdfview.command;

import com.sun.pdfview.PDFPaint;
import com.sun.pdfview.PDFRenderer;

import java.awt.geom.Rectangle2D;

/**
 * Implements command to set stroke paint
 */
public class PDFStrokePaintCmd extends PDFCmd {

	private PDFPaint paint;

	public PDFStrokePaintCmd(PDFPaint paint) {
		this.paint = paint;
	}

	@Override
	public Rectangle2D execute(PDFRenderer renderer) {
		renderer.setStrokePaint(paint);
		return null;
	}
}
