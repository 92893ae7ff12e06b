package com.sun.pdfview.action;

/**
 * An action of a link or outline item.
 */
public class PDFAction {
}
