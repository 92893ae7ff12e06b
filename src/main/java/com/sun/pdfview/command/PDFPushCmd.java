package com.sun.pdfview.command;

import com.sun.pdfview.PDFRenderer;

import java.awt.geom.Rectangle2D;

/**
 * Implements command to save the graphics state
 */
public class PDFPushCmd extends PDFCmd {

	@Override
	public Rectangle2D execute(PDFRenderer renderer) {
		// Saves the current state for a later pop. Nothing is drawn.
		renderer.push();
		return null;
	}
}
