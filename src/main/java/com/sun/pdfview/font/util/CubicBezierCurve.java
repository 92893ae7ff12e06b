package com.sun.pdfview.font.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A cubic Bezier curve given by its four control points.
 */
public class CubicBezierCurve {

    /**
     * A cubic P0..P3 and the quadratic with control point (3P1 + 3P2 - P0 - P3) / 4 differ at
     * parameter t by d/2 * t(1-t)(1-2t), with d = P3 - 3P2 + 3P1 - P0; the largest value of
     * t(1-t)(1-2t) on [0,1] is sqrt(3)/18, so the error is at most |d| * sqrt(3)/36.
     */
    private static final double ERROR_FACTOR = Math.sqrt(3) / 36;

    private final double[] x;
    private final double[] y;

    public CubicBezierCurve(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3) {
        x = new double[] { x0, x1, x2, x3 };
        y = new double[] { y0, y1, y2, y3 };
    }

    /**
     * Quadratic curves that follow this curve within maxError. The curve is cut into n pieces of
     * equal parameter length; d of a piece is d / n^3 of the whole curve, so n is the smallest
     * count whose pieces have an error bound within maxError.
     */
    public List<QuadraticBezierCurve> toListOfQuadraticApproximation(double maxError) {
        double dx = x[3] - 3 * x[2] + 3 * x[1] - x[0];
        double dy = y[3] - 3 * y[2] + 3 * y[1] - y[0];
        double error = ERROR_FACTOR * Math.sqrt(dx * dx + dy * dy);
        // At least one piece, also when d is 0 and the cubic already is a quadratic. For example,
        // error / maxError = 10 gives cbrt 2.15, so n = 3, and each piece's bound is 10/27 of
        // maxError.
        int n = Math.max(1, (int) Math.ceil(Math.cbrt(error / maxError)));

        List<QuadraticBezierCurve> result = new ArrayList<QuadraticBezierCurve>(n);
        double[] px = new double[4];
        double[] py = new double[4];
        for (int i = 0; i < n; i++) {
            // Neighbouring pieces compute their shared end point from the same t, so the
            // quadratics join exactly.
            piece(x, (double) i / n, (double) (i + 1) / n, px);
            piece(y, (double) i / n, (double) (i + 1) / n, py);
            // The control point is the average of the two tangent intersections estimated from
            // each end, (3P1 - P0)/2 and (3P2 - P3)/2.
            result.add(new QuadraticBezierCurve(px[0], py[0],
                    (3 * px[1] + 3 * px[2] - px[0] - px[3]) / 4, (3 * py[1] + 3 * py[2] - py[0] - py[3]) / 4,
                    px[3], py[3]));
        }
        return result;
    }

    /** One coordinate of the control points of the part of the curve from t0 to t1. */
    private static void piece(double[] c, double t0, double t1, double[] out) {
        double h = t1 - t0;
        // the end points, and the derivative at them scaled by h / 3
        double p0 = point(c, t0);
        double p3 = point(c, t1);
        out[0] = p0;
        // Scaling by h re-parameterizes the piece to run from 0 to 1.
        out[1] = p0 + derivative(c, t0) * h / 3;
        out[2] = p3 - derivative(c, t1) * h / 3;
        out[3] = p3;
    }

    private static double point(double[] c, double t) {
        double s = 1 - t;
        return s * s * s * c[0] + 3 * s * s * t * c[1] + 3 * s * t * t * c[2] + t * t * t * c[3];
    }

    private static double derivative(double[] c, double t) {
        double s = 1 - t;
        return 3 * (s * s * (c[1] - c[0]) + 2 * s * t * (c[2] - c[1]) + t * t * (c[3] - c[2]));
    }
}
