/*
 * Normalizes a rectangle so its width and height are not negative, then sets it as the renderer's
 * clip path, returning no drawn region.
 */
package com.sun.pdfview.command;

import com.sun.pdfview.PDFRenderer;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * Implements command to clip
 */
public class PDFClipCommand extends PDFCmd {

	private Rectangle2D rect;

	public PDFClipCommand(Rectangle2D rect) {
		this.rect = rect;
	}

	@Override
	public Rectangle2D execute(PDFRenderer renderer) {
		double x = rect.getX();
		double y = rect.getY();
		double h = rect.getHeight();
		double w = rect.getWidth();
		// A negative height means y is the far edge, so y=10, h=-4 becomes y=6, h=4; width is
		// handled the same way.
		if (rect.getHeight() < 0) {
			y += h;
			h = -h;
		}
		if (rect.getWidth() < 0) {
			x += w;
			w = -w;
		}
		// The field is replaced by the normalized rectangle, so running the command again sees
		// positive sizes.
		rect = new Rectangle2D.Double(x, y, w, h);
		renderer.clip(new GeneralPath(rect));
		return null;
	}
}
