package com.sun.pdfview.command;

import com.sun.pdfview.PDFRenderer;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Implements command to concatenate a matrix to the current transform
 */
public class PDFXformCmd extends PDFCmd {

	private AffineTransform at;

	public PDFXformCmd(AffineTransform at) {
		this.at = at;
	}

	@Override
	public Rectangle2D execute(PDFRenderer renderer) {
		// The matrix is concatenated to the transform, not put in its place, so the order of these
		// commands matters.
		renderer.transform(at);
		return null;
	}
}
