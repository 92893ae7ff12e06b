package com.sun.pdfview.annotation;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFObject;

import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * An annotation of a page, read from its annotation dictionary.
 */
public class PDFAnnotation {

    private final Rectangle2D rect;

    /**
     * @param annotObject the annotation dictionary; its /Rect must be an array of four numbers
     */
    PDFAnnotation(PDFObject annotObject) throws IOException {
        // /Rect is read once, when the annotation is built.
        this.rect = PDFFile.parseRect(annotObject.getDictRef("Rect"));
    }

    /**
     * The annotation for an annotation dictionary: a {@link LinkAnnotation} for /Subtype /Link,
     * else a plain one.
     *
     * @param file the file the dictionary comes from, for resolving link destinations
     */
    public static PDFAnnotation createAnnotation(PDFObject annotObject, PDFFile file) throws IOException {
        PDFObject subtype = annotObject.getDictRef("Subtype");
        // Every other subtype, or a missing one, becomes a plain annotation that has only its
        // rectangle.
        if (subtype != null && "Link".equals(subtype.getStringValue())) {
            return new LinkAnnotation(annotObject, file);
        }
        return new PDFAnnotation(annotObject);
    }

    /** The annotation rectangle (/Rect) in user space. */
    public Rectangle2D getRect() {
        return rect;
    }
}
