package com.sun.pdfview.command;

import com.sun.pdfview.PDFRenderer;

import java.awt.geom.Rectangle2D;

/**
 * Implements command to restore the graphics state
 */
public class PDFPopCmd extends PDFCmd {

	@Override
	public Rectangle2D execute(PDFRenderer renderer) {
		// Restores the state saved by the last push. Nothing is drawn.
		renderer.pop();
		return null;
	}
}
