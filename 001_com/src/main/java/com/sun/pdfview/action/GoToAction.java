package com.sun.pdfview.action;

/**
 * An action that goes to a page of the document.
 */
public class GoToAction extends PDFAction {

    /** The 0-based index of the target page, -1 when it cannot be resolved. */
    public int getDestination() {
        throw new UnsupportedOperationException("issue 9");
    }
}
