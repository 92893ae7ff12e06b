package com.sun.pdfview.annotation;

import com.sun.pdfview.action.PDFAction;

/**
 * A link annotation.
 */
public class LinkAnnotation extends PDFAnnotation {

    public PDFAction getAction() {
        throw new UnsupportedOperationException("issue 9");
    }
}
