/*
 * Stores a path and, when executed, clips the renderer to it. Nothing is drawn, so no bounds are
 * returned.
 */
package com.sun.pdfview.command;

import com.sun.pdfview.PDFRenderer;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * Implements command to clip to a path
 */
public class PDFPathClipCmd extends PDFCmd {

	private GeneralPath path;

	public PDFPathClipCmd(GeneralPath path) {
		this.path = path;
	}

	@Override
	public Rectangle2D execute(PDFRenderer renderer) {
		renderer.clip(path);
		return null;
	}
}
