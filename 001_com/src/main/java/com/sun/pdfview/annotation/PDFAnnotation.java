package com.sun.pdfview.annotation;

import java.awt.geom.Rectangle2D;

/**
 * An annotation of a page.
 */
public class PDFAnnotation {

    /** The annotation rectangle in user space. */
    public Rectangle2D getRect() {
        throw new UnsupportedOperationException("issue 9");
    }
}
