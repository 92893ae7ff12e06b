package com.sun.pdfview;

import inet.PDFDecrypter;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/**
 * An image XObject or inline image.
 */
public class PDFImage {

    public int getWidth() {
        throw new UnsupportedOperationException("issue 4");
    }

    public int getHeight() {
        throw new UnsupportedOperationException("issue 4");
    }

    public PDFDecrypter getDecrypter() {
        throw new UnsupportedOperationException("issue 4");
    }

    public BufferedImage getBufferedImage(PDFDecrypter decrypter) {
        throw new UnsupportedOperationException("issue 4");
    }

    /** A hash of the decoded samples, equal for equal images. */
    public long getImageHash() {
        throw new UnsupportedOperationException("issue 4");
    }

    public ColorModel getColorModel() {
        throw new UnsupportedOperationException("issue 4");
    }

    public int getBitsPerComponent() {
        throw new UnsupportedOperationException("issue 4");
    }

    /** The image's colour space object. */
    public Object getColorSpace() {
        throw new UnsupportedOperationException("issue 4");
    }
}
