package com.sun.pdfview.action;

/**
 * An action that opens a URI.
 */
public class UriAction extends PDFAction {

    public String getUri() {
        throw new UnsupportedOperationException("issue 9");
    }
}
