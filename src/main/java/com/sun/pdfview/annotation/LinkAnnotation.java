package com.sun.pdfview.annotation;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFObject;
import com.sun.pdfview.action.GoToAction;
import com.sun.pdfview.action.PDFAction;

import java.io.IOException;

/**
 * A link annotation: an area of the page with an action or a destination.
 */
public class LinkAnnotation extends PDFAnnotation {

    private final PDFAction action;

    LinkAnnotation(PDFObject annotObject, PDFFile file) throws IOException {
        super(annotObject);
        PDFObject actionObj = annotObject.getDictRef("A");
        PDFObject dest = annotObject.getDictRef("Dest");
        // /A takes precedence when both /A and /Dest are present.
        if (actionObj != null) {
            // May be null when the action is of a kind getAction does not support.
            action = PDFAction.getAction(actionObj, file);
        } else if (dest != null) {
            action = new GoToAction(dest, file);
        } else {
            action = null;
        }
    }

    /**
     * The /A action, or a {@link GoToAction} for a /Dest; null when there is neither or the
     * action is of a kind not supported.
     */
    public PDFAction getAction() {
        return action;
    }
}
