/*
 * Draws an image through the renderer and also adds an ImagePDF to the current page, holding the
 * image, the current transform, the clip and the page number.
 */
package com.sun.pdfview.command;

import com.sun.pdfview.PDFImage;
import com.sun.pdfview.PDFRenderer;

import inet.PDFDecrypter;
import inet.elements.ImagePDF;

import java.awt.geom.Rectangle2D;

import javax.annotation.Nullable;

/**
 * Implements command to draw image at current position
 */
public class PDFImageCmd extends PDFCmd {

	private PDFImage image;
	private final int pageNumber;
	
	public PDFImageCmd(PDFImage image, @Nullable PDFDecrypter decrypter, int pageNumber) {
		this.image = image;
		this.pageNumber = pageNumber;
	}

	@Override
	public Rectangle2D execute(PDFRenderer renderer) {
		// The element is added before drawing, using the transform and clip in force at this
		// point.
		renderer.addToCurrentPage(new ImagePDF(image, renderer.getTransform(), renderer.getCurrentState().getClip(), pageNumber));
		return renderer.drawImage(image);
	}
}
