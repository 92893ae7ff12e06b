/*
 * Stores a path and flags that choose whether executing it fills the path, strokes it, or both.
 */
package com.sun.pdfview.command;

import com.sun.pdfview.PDFRenderer;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * Implements command to fill and/or stroke a path
 */
public class PDFShapeCmd extends PDFCmd {

	private GeneralPath path;
	private boolean fill;
	private boolean stroke;

	public PDFShapeCmd(GeneralPath path, boolean fill, boolean stroke) {
		this.path = path;
		this.fill = fill;
		this.stroke = stroke;
	}

	@Override
	public Rectangle2D execute(PDFRenderer renderer) {
		// The renderer's bounds for this drawing become the command's result.
		return renderer.paint(path, fill, stroke);
	}
}
