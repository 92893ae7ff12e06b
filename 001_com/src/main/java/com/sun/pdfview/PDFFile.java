package com.sun.pdfview;

import inet.PDFDecrypter;

import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * A PDF document read from a buffer.
 */
public class PDFFile {

    public PDFFile(IDataBuffer buf, boolean rangeSupported, boolean persistent, String fileName, String password) throws IOException {
        throw new UnsupportedOperationException("issue 3");
    }

    public int getNumPages() {
        throw new UnsupportedOperationException("issue 3");
    }

    /** The page at the 0-based index, with its content parse started. */
    public PDFPage getPage(int pageIndex) {
        throw new UnsupportedOperationException("issue 3");
    }

    /** The object a reference points to. */
    PDFObject dereference(PDFXref ref) throws IOException {
        throw new UnsupportedOperationException("issue 3");
    }

    /** The decrypter of an encrypted file, else null. */
    public PDFDecrypter getDecrypter() {
        throw new UnsupportedOperationException("issue 3");
    }

    /** [x1 y1 x2 y2] as a rectangle with positive size. */
    public static Rectangle2D.Float parseRect(PDFObject obj) throws IOException {
        throw new UnsupportedOperationException("issue 3");
    }

    /** PDF white space: 0, 9, 10, 12, 13 and 32. */
    public static boolean isWhiteSpace(int c) {
        throw new UnsupportedOperationException("issue 3");
    }
}
