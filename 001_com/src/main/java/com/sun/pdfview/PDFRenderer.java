package com.sun.pdfview;

import com.sun.pdfview.font.PDFFont;

import inet.FontInfoCache;
import inet.elements.DrawableElement;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * Executes the commands of a page on a Graphics2D, and records the page's elements.
 */
public class PDFRenderer {

    /**
     * The graphics state of the renderer.
     */
    public static class GraphicsState {

        /** The device-space clip, null when there is none. */
        public Shape getClip() {
            throw new UnsupportedOperationException("issue 4");
        }

        public PDFPaint getFillPaint() {
            throw new UnsupportedOperationException("issue 4");
        }

        public PDFPaint getStrokePaint() {
            throw new UnsupportedOperationException("issue 4");
        }
    }

    /** A copy of the current device transform. */
    public AffineTransform getTransform() {
        throw new UnsupportedOperationException("issue 4");
    }

    public GraphicsState getCurrentState() {
        throw new UnsupportedOperationException("issue 4");
    }

    public void setFillPaint(PDFPaint paint) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void clip(GeneralPath s) {
        throw new UnsupportedOperationException("issue 4");
    }

    public Rectangle2D drawImage(PDFImage image) {
        throw new UnsupportedOperationException("issue 4");
    }

    public Rectangle2D drawString(PDFFont font, String text, AffineTransform matrix, float charSpacing, float wordSpacing) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void addToCurrentPage(DrawableElement element) {
        throw new UnsupportedOperationException("issue 4");
    }

    public FontInfoCache.FontInfo getFontInfo(PDFFont font) {
        throw new UnsupportedOperationException("issue 4");
    }
}
