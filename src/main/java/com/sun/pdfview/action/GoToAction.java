package com.sun.pdfview.action;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFObject;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * An action that goes to a page of the document: a /GoTo action or the /Dest of a link.
 */
public class GoToAction extends PDFAction {

    private static final Logger LOG = Logger.getLogger(GoToAction.class);

    private final PDFObject dest;
    private final PDFFile file;

    /**
     * @param dest the destination: an explicit destination array, or the name or string of a
     *            named destination
     * @param file the file whose pages and catalog resolve the destination
     */
    public GoToAction(PDFObject dest, PDFFile file) {
        this.dest = dest;
        this.file = file;
    }

    /** The 0-based index of the target page, -1 when it cannot be resolved. */
    public int getDestination() {
        try {
            // Errors while reading the catalog or the pages are logged and reported as -1, so
            // callers check only for -1.
            return resolve(dest);
        } catch (IOException e) {
            LOG.warn("Cannot resolve the destination " + dest + ": " + e.getMessage());
            return -1;
        }
    }

    /**
     * An explicit destination names its page in its first element; a named one is looked up in
     * the catalog's /Dests and then in its /Names /Dests tree, and its value is an explicit
     * destination or a dictionary holding one in /D.
     */
    private int resolve(PDFObject d) throws IOException {
        if (d == null) {
            return -1;
        }
        if (d.getType() == PDFObject.NAME || d.getType() == PDFObject.STRING) {
            d = lookup(d.getStringValue());
            // A named destination may resolve to a dictionary; its explicit destination is then in
            // /D.
            if (d != null && d.getType() == PDFObject.DICTIONARY) {
                d = d.getDictRef("D");
            }
        }
        // A missing name, a value that is not an array, or a missing first element all give -1.
        if (d == null || d.getType() != PDFObject.ARRAY || d.getAt(0) == null) {
            return -1;
        }
        // The first element of an explicit destination is the page.
        return file.getPageIndex(d.getAt(0));
    }

    /** The value of a named destination, null when the document has none of that name. */
    private PDFObject lookup(String name) throws IOException {
        PDFObject root = file.getRoot();
        PDFObject dests = root.getDictRef("Dests");
        // The /Dests dictionary is checked first; the name tree is searched only when that gives
        // nothing.
        PDFObject value = dests == null ? null : dests.getDictRef(name);
        if (value == null) {
            PDFObject names = root.getDictRef("Names");
            PDFObject tree = names == null ? null : names.getDictRef("Dests");
            value = tree == null ? null : findInNameTree(tree, name);
        }
        return value;
    }

    /** Searches a name tree node, its /Names pairs and then its /Kids. */
    private static PDFObject findInNameTree(PDFObject node, String name) throws IOException {
        PDFObject names = node.getDictRef("Names");
        if (names != null) {
            PDFObject[] pairs = names.getArray();
            // The bound i + 1 skips a trailing key that has no value.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if (name.equals(pairs[i].getStringValue())) {
                    return pairs[i + 1];
                }
            }
        }
        PDFObject kids = node.getDictRef("Kids");
        if (kids != null) {
            // Kids are searched depth first without using /Limits, so every branch may be visited;
            // the first match wins.
            for (PDFObject kid : kids.getArray()) {
                PDFObject value = findInNameTree(kid, name);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }
}
