package com.sun.pdfview;

import com.sun.pdfview.annotation.PDFAnnotation;

import inet.FontInfoCache;
import inet.PDFDecrypter;
import inet.PDFObjectList;

import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.List;

import javax.swing.event.ChangeListener;

/**
 * One page: its size, rotation and drawing commands.
 */
public class PDFPage {

    public PDFPage(Rectangle2D bbox, int rotation) {
        throw new UnsupportedOperationException("issue 4");
    }

    public PDFPage(int pageNumber, Rectangle2D bbox, int rotation, PDFFile file, boolean isCrystalReportExport,
            PDFDecrypter decrypter, PDFObject pageObject, FontInfoCache fontCache) {
        throw new UnsupportedOperationException("issue 3");
    }

    public int getPageIndex() {
        throw new UnsupportedOperationException("issue 3");
    }

    public float getWidth() {
        throw new UnsupportedOperationException("issue 3");
    }

    public float getHeight() {
        throw new UnsupportedOperationException("issue 3");
    }

    public int getRotation() {
        throw new UnsupportedOperationException("issue 3");
    }

    public Rectangle2D getBBox() {
        throw new UnsupportedOperationException("issue 3");
    }

    public AffineTransform getInitialTransform(float width, float height, Rectangle2D clip) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void addXform(AffineTransform at) {
        throw new UnsupportedOperationException("issue 4");
    }

    /** 0 all annotations, 1 link annotations. */
    public List<PDFAnnotation> getAnnots(int type) {
        throw new UnsupportedOperationException("issue 9");
    }

    public Image getImage(int width, int height, Rectangle2D clip, ImageObserver observer) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void stop(int width, int height, Rectangle2D clip) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void addChangeListener(ChangeListener l) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void removeChangeListener(ChangeListener l) {
        throw new UnsupportedOperationException("issue 4");
    }

    public PDFObjectList getObjectList() {
        throw new UnsupportedOperationException("issue 4");
    }
}
