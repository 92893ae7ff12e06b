package com.sun.pdfview.command;

import com.sun.pdfview.PDFPaint;
import com.sun.pdfview.PDFRenderer;

import java.awt.geom.Rectangle2D;

/**
 * Implements command to fill the clip area with a shading
 */
public class PDFShadeCmd extends PDFCmd {

	private PDFPaint shading;

	public PDFShadeCmd(PDFPaint shading) {
		this.shading = shading;
	}

	@Override
	public Rectangle2D execute(PDFRenderer renderer) {
		// The area the renderer returns for filling the clip is passed on.
		return renderer.fillClip(shading);
	}
}
