package com.sun.pdfview.command;

import com.sun.pdfview.PDFRenderer;

import java.awt.geom.Rectangle2D;

/**
 * Implements command to set the constant alpha of fills or strokes
 */
public class PDFAlphaCmd extends PDFCmd {

	private float alpha;
	private boolean stroke;

	public PDFAlphaCmd(float alpha, boolean stroke) {
		this.alpha = alpha;
		this.stroke = stroke;
	}

	@Override
	public Rectangle2D execute(PDFRenderer renderer) {
		if (stroke) {
			renderer.setStrokeAlpha(alpha);
		} else {
			renderer.setFillAlpha(alpha);
		}
		// Only the alpha state changes; nothing is drawn, so there are no bounds.
		return null;
	}
}
