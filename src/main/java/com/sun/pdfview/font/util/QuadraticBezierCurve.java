package com.sun.pdfview.font.util;

/**
 * A quadratic Bezier curve given by its three control points.
 */
public class QuadraticBezierCurve {

    private final double[] x;
    private final double[] y;

    public QuadraticBezierCurve(double x0, double y0, double x1, double y1, double x2, double y2) {
        x = new double[] { x0, x1, x2 };
        y = new double[] { y0, y1, y2 };
    }

    /** The x coordinates of start point, control point and end point. */
    public double[] getX() {
        // The array itself, so changing it changes the curve.
        return x;
    }

    /** The y coordinates of start point, control point and end point. */
    public double[] getY() {
        return y;
    }
}
