package com.sun.pdfview;

import java.io.IOException;

/**
 * Thrown when the bytes of a PDF file or stream do not follow the format.
 */
public class PDFParseException extends IOException {

	private static final long serialVersionUID = 3204385231372431437L;

	/**
	 * As an IOException it passes through every method that declares IOException, with no handling
	 * of its own.
	 */
	public PDFParseException(String msg) {
		super(msg);
	}

	public PDFParseException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
