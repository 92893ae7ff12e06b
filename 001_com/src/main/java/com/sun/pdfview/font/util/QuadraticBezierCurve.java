package com.sun.pdfview.font.util;

/**
 * A quadratic Bezier curve given by its three control points.
 */
public class QuadraticBezierCurve {

    public double[] getX() {
        throw new UnsupportedOperationException("issue 7");
    }

    public double[] getY() {
        throw new UnsupportedOperationException("issue 7");
    }
}
