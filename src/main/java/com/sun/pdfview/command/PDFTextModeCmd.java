package com.sun.pdfview.command;

import com.sun.pdfview.PDFRenderer;

import java.awt.geom.Rectangle2D;

/**
 * Implements command to set the text render mode of the text that follows; clipping text drawn
 * before it takes effect here
 */
public class PDFTextModeCmd extends PDFCmd {

	private int mode;

	/**
	 * @param mode the paint bits of the render mode: 2 fill, 1 stroke, 4 clip
	 */
	public PDFTextModeCmd(int mode) {
		this.mode = mode;
	}

	@Override
	public Rectangle2D execute(PDFRenderer renderer) {
		// PDFDrawTextCmds reads bits 2 and 1 of this mode to pick the fill and stroke paints.
		renderer.setTextMode(mode);
		return null;
	}
}
