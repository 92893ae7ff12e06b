package com.sun.pdfview.font.util;

import java.util.List;

/**
 * A cubic Bezier curve given by its four control points.
 */
public class CubicBezierCurve {

    public CubicBezierCurve(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3) {
        throw new UnsupportedOperationException("issue 7");
    }

    /** Quadratic curves that follow this curve within maxError. */
    public List<QuadraticBezierCurve> toListOfQuadraticApproximation(double maxError) {
        throw new UnsupportedOperationException("issue 7");
    }
}
