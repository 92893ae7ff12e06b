package com.sun.pdfview.action;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFObject;

import java.io.IOException;

/**
 * An action of a link or outline item.
 */
public class PDFAction {

    PDFAction() {
    }

    /**
     * The action for an action dictionary: a {@link GoToAction} for /S /GoTo, a
     * {@link UriAction} for /S /URI, else null.
     *
     * @param file the file the dictionary comes from, for resolving destinations
     */
    public static PDFAction getAction(PDFObject actionObj, PDFFile file) throws IOException {
        PDFObject type = actionObj.getDictRef("S");
        // A missing /S gives a null name; comparing from the literal side then returns null rather
        // than throwing.
        String name = type == null ? null : type.getStringValue();
        if ("GoTo".equals(name)) {
            return new GoToAction(actionObj.getDictRef("D"), file);
        }
        if ("URI".equals(name)) {
            PDFObject uri = actionObj.getDictRef("URI");
            // A missing /URI still gives an action, with a null URI.
            return new UriAction(uri == null ? null : uri.getStringValue());
        }
        return null;
    }
}
