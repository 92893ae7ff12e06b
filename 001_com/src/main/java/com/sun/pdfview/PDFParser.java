package com.sun.pdfview;

import com.sun.pdfview.font.ttf.FontGenerationListener;

import java.util.Map;

/**
 * Parses a content stream into the commands of a page.
 */
public class PDFParser {

    public PDFParser(PDFPage page, byte[] stream, Map<String, PDFObject> resources, FontGenerationListener listener) {
        throw new UnsupportedOperationException("issue 4");
    }

    /**
     * Parses in the caller's thread when synchronous is true, else on a background thread.
     */
    public void go(boolean synchronous) {
        throw new UnsupportedOperationException("issue 4");
    }
}
