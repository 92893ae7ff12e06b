package com.sun.pdfview.command;

import com.sun.pdfview.PDFRenderer;

import java.awt.geom.Rectangle2D;

/**
 * One drawing step of a page, executed by a {@link PDFRenderer}.
 */
public abstract class PDFCmd {

	/**
	 * Set for drawing that is not page content (text in render mode 7, the content of a Type 3
	 * glyph or a pattern cell), so its elements are not recorded.
	 */
	private boolean skip;

	public PDFCmd() {
	}

	/**
	 * Performs this command on the renderer.
	 *
	 * @return the device bounds drawn, or null when nothing was drawn
	 */
	public abstract Rectangle2D execute(PDFRenderer renderer);

	/**
	 * The flag is only stored here; PDFAlphaCmd and PDFDrawTextCmd execute the same way whatever
	 * its value.
	 */
	public boolean isSkip() {
		return skip;
	}

	public void setSkip(boolean skip) {
		this.skip = skip;
	}
}
