package com.sun.pdfview.action;

/**
 * An action that opens a URI.
 */
public class UriAction extends PDFAction {

    private final String uri;

    UriAction(String uri) {
        this.uri = uri;
    }

    /** The /URI string of the action. */
    public String getUri() {
        // Null when the dictionary had no /URI.
        return uri;
    }
}
