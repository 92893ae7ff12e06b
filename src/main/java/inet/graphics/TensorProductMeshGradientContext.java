package inet.graphics;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.Collection;

public class TensorProductMeshGradientContext
implements PaintContext {
    private final static int INSIDE = -1;
    private final static int OUTSIDE = 0;
    private final static int PARTIAL = 1;
    private final static double STEPS_MAX_V = 256;
    private final static double STEPS_MAX_U = 256;
    private final static double STEPS_CLIP_V = 64;
    private final static double STEPS_CLIP_U = 64;
    private final static int POOL_SIZE = 128;

    private ColorModel colorModel;
    private int width, height;
    private WritableRaster raster;
    private int[] data;
    private AffineTransform tx;
    private Collection<TensorProductMeshGradient.Patch> patches;
    private BezierRasterizer curveRasterizer = new BezierRasterizer();

    private InstancePool<double[]> poolDouble4Array = new InstancePool<double[]>(POOL_SIZE) {
        public double[] createInstance() {
            return new double[4];
        }
    };
    private InstancePool<float[]> poolFloat4Array = new InstancePool<float[]>(POOL_SIZE) {
        public float[] createInstance() {
            return new float[4];
        }
    };
    private InstancePool<float[][]> poolFloat4x4Array = new InstancePool<float[][]>(POOL_SIZE) {
        public float[][] createInstance() {
            return new float[4][4];
        }
    };
    private InstancePool<Point2D.Double[]> poolPoint4Array = new InstancePool<Point2D.Double[]>(POOL_SIZE) {
        public Point2D.Double[] createInstance() {
            Point2D.Double[] points = new Point2D.Double[4];
            for (int i=0; i < 4; i++) {
                points[i] = new Point2D.Double();
            }
            return points;
        }
    };
    private InstancePool<Point2D.Double[][]> poolPoint4x4Array = new InstancePool<Point2D.Double[][]>(POOL_SIZE) {
        public Point2D.Double[][] createInstance() {
            Point2D.Double[][] points = new Point2D.Double[4][4];
            for (int i=0; i < 4; i++) {
                for (int j=0; j < 4; j++) {
                    points[i][j] = new Point2D.Double();
                }
            }
            return points;
        }
    };


    /**
     * 
     * @param colorModel The preferred colorModel; the pixels are always given in the default RGB
     * model, four 8-bit RGBA components each.
     * @param patches The patches.
     * @param tx The transform from geometry coordinates to device coordinates.
     */
    public TensorProductMeshGradientContext(ColorModel colorModel, Collection<TensorProductMeshGradient.Patch> patches, AffineTransform tx) {
        this.colorModel = ColorModel.getRGBdefault();
        this.patches = patches;
        this.tx = tx;
    }

    @Override
    public void dispose() {
        poolFloat4Array.dispose();
        poolDouble4Array.dispose();
        poolPoint4Array.dispose();

        data = null;
        raster = null;
    }

    @Override
    public ColorModel getColorModel() {
        return colorModel;
    }

    @Override
    public Raster getRaster(int x, int y, int w, int h) {
        System.out.println("GetRaster ("+x+", "+y+", "+w+", "+h+")");
        // Re-create the raster if width or height are different
        if (width != w || height != h) {
            width = w;
            height = h;
            // Four ints per pixel, one per RGBA component.
            this.data = new int[width * height * 4];
            raster = colorModel.createCompatibleWritableRaster(width, height);
        }

        // Fill the data array with white
        Arrays.fill(data, 255);

        // Render the patches
        Point2D.Double[][] ps = poolPoint4x4Array.create();
        float[][] cs = new float[4][4];
        for (TensorProductMeshGradient.Patch patch : patches) {

            // Transform the patch from geometry coordinates to device coordinates
            Point2D.Double[][] qs = patch.getPoints();
            for (int i=0; i < 4; i++) {
                for (int j=0; j < 4; j++) {
                    Point2D.Double p = new Point2D.Double();
                    tx.transform(qs[i][j], p);
                    // Shifts device coordinates so that (x, y) of the requested area becomes pixel
                    // (0, 0) of the raster.
                    p.x -= x;
                    p.y -= y;
                    ps[i][j] = p;
                }
            }

            // The uppercase letters to the right of the assignments
            // designate the color vectors of the corners as they
            // are used by drawPatch().
            Color[] colors = patch.getColors();
            // drawPatch expects the corners in the order C0, D0, C1, D1, which differs from the
            // order returned by getColors(); each entry holds RGBA components in the range 0 to 1.
            cs[0] = colors[0].getRGBComponents(new float[4]); // C0
            cs[1] = colors[3].getRGBComponents(new float[4]); // D0
            cs[2] = colors[1].getRGBComponents(new float[4]); // C1
            cs[3] = colors[2].getRGBComponents(new float[4]); // D1
            drawPatch(ps, cs);
        }
        poolPoint4x4Array.recycle(ps);

        // Set the pixels of the raster and return it.
        raster.setPixels(0, 0, width, height, data);

        // Every instance taken from a pool during rendering must have been recycled by now.
        assert poolFloat4Array.counter == 0;
        assert poolFloat4x4Array.counter == 0;
        assert poolPoint4Array.counter == 0;
        assert poolPoint4Array.counter == 0;
        assert poolPoint4x4Array.counter == 0;

        return raster;
    }

    /**
     * 
     * Parameter cs contains the color vectors
     * specified as follows:
     * <pre>
     * C0   C1
     *  00 01
     *  10 11
     * D0   D1
     * </pre>
     * @param ps patch control points
     * @param cs color vectors at: c0, d0, c1, d1.
     */
    private void drawPatch(Point2D.Double[][] ps, float[][] cs) {

        // Compute the bounding box of the patch.
        double py0 = ps[0][0].y, py1=py0, px0=ps[0][0].x, px1=px0;
        for (int i=0; i < 4; i++) {
            for (int j=0; j < 4; j++) {
                py0 = Math.min(py0, ps[i][j].y);
                py1 = Math.max(py1, ps[i][j].y);
                px0 = Math.min(px0, ps[i][j].x);
                px1 = Math.max(px1, ps[i][j].x);
            }
        }

        // Each interval test returns INSIDE (-1, all bits set), OUTSIDE (0) or PARTIAL (1), so the
        // bitwise AND of the two results is INSIDE only if both are INSIDE, OUTSIDE if either is
        // OUTSIDE, and PARTIAL otherwise.
        int clipV = intersectInterval(py0, py1, 0, height);
        int clipU = intersectInterval(px0, px1, 0, width);
        int clip = clipV & clipU;
        if (clip == OUTSIDE) {
            return; // patch does not hit the clip area
        } else {
            double dv = 0;

            // Estimate the squared number of raster steps of the patch curves
            for (int i=0; i < 4; i++) {
                dv = Math.max(dv, computeSquaredRasterSteps(ps[i]));
            }
            // A patch that lies entirely in the raster is subdivided only above 256*256 = 65536
            // squared steps; a partly visible one is split already above 64*64 = 4096, so that
            // off-raster pieces are rejected early by the bounding box test.
            if (dv >= (clip == INSIDE ? STEPS_MAX_V * STEPS_MAX_U : STEPS_CLIP_V * STEPS_CLIP_U)) {

                // Copy an subdivide patches and continue recursively
                Point2D.Double[][] ps0 = poolPoint4x4Array.create();
                Point2D.Double[][] ps1 = poolPoint4x4Array.create();
                float[][] csSub = poolFloat4x4Array.create();

                // Subdivide the Patch
                for (int i=0; i < 4; i++) {
                    // Each of the four control point rows is split at its midpoint, so ps0 and ps1
                    // are the two halves along the direction in which the rows run; colors C0 to
                    // C1 and D0 to D1 vary along that same direction.
                    splitBezier(ps[i], ps0[i], ps1[i]);

                    csSub[0][i] = cs[0][i];
                    csSub[1][i] = cs[1][i];
                    // The new right-hand colors of the first half are the midpoints of C0..C1 and
                    // D0..D1; they become the left-hand colors of the second half below.
                    csSub[2][i] = 0.5f * (cs[0][i] + cs[2][i]);
                    csSub[3][i] = 0.5f * (cs[1][i] + cs[3][i]);
                }

                // Draw subdivided patches
                drawPatch(ps0, csSub);

                // Reuse the csSub array for color vectors in the right
                for (int i=0; i < 4; i++) {
                    // csSub[2] and csSub[3] still hold the midpoint colors, so they must be copied
                    // to the left side before cs[2] and cs[3] overwrite them.
                    csSub[0][i] = csSub[2][i];
                    csSub[1][i] = csSub[3][i];
                    csSub[2][i] = cs[2][i];
                    csSub[3][i] = cs[3][i];
                }

                drawPatch(ps1, csSub);

                poolPoint4x4Array.recycle(ps0);
                poolPoint4x4Array.recycle(ps1);
                poolFloat4x4Array.recycle(csSub);
            } else {

                // Compute the number of subdivisions along u
                int s = Integer.SIZE - Integer.numberOfLeadingZeros((int) Math.sqrt(dv));
                int steps = 1 << s;

                // Draw the patch as a tensor product mesh
                BezierRasterizer[] rastU = { new BezierRasterizer(), new BezierRasterizer(), new BezierRasterizer(), new BezierRasterizer()};
                float[] cLeft = new float[4], cRight = new float[4], dCLeft = new float[4], dCRight = new float[4];

                // Initialize the rasterizers and the color interpolation
                for (int i=0; i < 4; i++) {
                    // init sets up forward differences for one step over the whole curve;
                    // reduce(s) rescales them so that each step() advances the parameter by 1/2^s.
                    rastU[i].init(ps[i]);
                    rastU[i].reduce(s); // decrease diff by a factor of 1/2^s

                    cLeft[i] = cs[0][i];
                    cRight[i] = cs[1][i];
                    // Colors are interpolated linearly, adding 1/steps of the total change per
                    // row, in step with the rasterizers.
                    dCLeft[i] = (cs[2][i] - cs[0][i]) / steps;
                    dCRight[i] = (cs[3][i] - cs[1][i]) / steps;
                }

                // Draw all curves
                Point2D.Double[] qs = poolPoint4Array.create();
                // The loop runs steps + 1 times, so both boundary rows (parameter 0 and 1) are
                // drawn.
                for (int i = 0; i <= steps; i++) {

                    // Draw the curve through the current points of the rasterizers
                    for (int j=0; j < 4; j++) {
                        qs[j].x = rastU[j].getX();
                        qs[j].y = rastU[j].getY();
                    }
                    drawCurve(qs, cLeft, cRight);

                    // Step all v variables
                    for (int j=0; j < 4; j++) {
                        rastU[j].step();
                        
                        cLeft[j] += dCLeft[j];
                        cRight[j] += dCRight[j];
                    }
                }
                poolPoint4Array.recycle(qs);
            }

        }
    }

    /**
     * Draws a curve defined by the control points ps.
     *
     * @param ps the control points of the curve
     * @param c0 the color at the begin of the curve
     * @param c1 the color at the end of the curve
     */
    private void drawCurve(Point2D.Double[] ps, float[] c0, float[] c1) {
        double py0 = ps[0].y, py1=py0, px0=ps[0].x, px1=px0;
        for (int i=1; i < 4; i++) {
            py0 = Math.min(py0, ps[i].y);
            py1 = Math.max(py1, ps[i].y);
            px0 = Math.min(px0, ps[i].x);
            px1 = Math.max(px1, ps[i].x);
        }

        int clipU = intersectInterval(px0, px1, 0, width);
        int clipV = intersectInterval(py0, py1, 0, height);
        int clip = clipU & clipV;
        if (clip == OUTSIDE) {
            // curve does not hit the clip area
        } else {

            double dv = computeSquaredRasterSteps(ps);
            if (dv >= (clip == INSIDE ? STEPS_MAX_V * STEPS_MAX_U : STEPS_CLIP_V * STEPS_CLIP_U)) {

                // Subdivide the curve into two sub curves and recursively draw these
                Point2D.Double[] ps0 = poolPoint4Array.create();
                Point2D.Double[] ps1 = poolPoint4Array.create();
                float[] c = poolFloat4Array.create();

                splitBezier(ps, ps0, ps1);
                c[0] = 0.5f * (c0[0] + c1[0]);
                c[1] = 0.5f * (c0[1] + c1[1]);
                c[2] = 0.5f * (c0[2] + c1[2]);
                c[3] = 0.5f * (c0[3] + c1[3]);

                drawCurve(ps0, c0, c);
                drawCurve(ps1, c, c1);

                poolPoint4Array.recycle(ps0);
                poolPoint4Array.recycle(ps1);
                poolFloat4Array.recycle(c);
            } else {
                // Plot the curve point by point

                // Compute the number of subdivisions along v
                int s = Integer.SIZE - Integer.numberOfLeadingZeros((int) Math.sqrt(dv));
                int steps = 1 << s;

                curveRasterizer.init(ps);
                curveRasterizer.reduce(s);

                // Interpolate the color along the curve
                float dc0 = (c1[0] - c0[0]) / steps;
                float dc1 = (c1[1] - c0[1]) / steps;
                float dc2 = (c1[2] - c0[2]) / steps;
                float dc3 = (c1[3] - c0[3]) / steps;
                float v0 = c0[0], v1 = c0[1], v2 = c0[2], v3 = c0[3];
                // steps + 1 points are plotted, one per forward difference step including both
                // ends.
                for (int i = 0; i <= steps; i++) {

                    // Draw point at the current position
                    drawPixel((int) (curveRasterizer.getX()), (int) (curveRasterizer.getY()), v0, v1, v2, v3);

                    // Step all v variables
                    curveRasterizer.step();

                    v0 += dc0;
                    v1 += dc1;
                    v2 += dc2;
                    v3 += dc3;
                }
                // The end point is plotted from the exact control point and end color, since the
                // accumulated forward differences can drift from it.
                drawPixel((int) ps[3].x, (int) ps[3].y, c1[0], c1[1], c1[2], c1[3]);
            }
        }
    }

    /**
     * Draws a pixel to the raster immediatly.
     */
    private void drawPixel(int x, int y, float c0, float c1, float c2, float c3) {
        // Points outside the raster are silently skipped, which lets partly visible curves be
        // plotted without extra clipping.
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return; // nothing to do
        } else {
            // The color replaces the pixel; it is not blended with the background.
            int p = (y * width + x) * 4;
            data[p + 0] = (int) (c0 * 255);
            data[p + 1] = (int) (c1 * 255);
            data[p + 2] = (int) (c2 * 255);
            data[p + 3] = (int) (c3 * 255);
        }
    }

    /**
     * Intervals that only touch at an end point count as OUTSIDE.
     */
    private static int intersectInterval(double a0, double a1, double b0, double b1) {

        if (b0 <= a0 && a1 <= b1) {
            return INSIDE; // a is inside b
        } else if (a0 >= b1 || a1 <= b0) {
            return OUTSIDE;// a does not intersect b at all
        } else {
            return PARTIAL;// a partly overlaps b
        }
    }

    /**
     * Subdivide a Bezier curve at its midpoint.
     *
     * @param ds the original Bezier curve
     * @param ds0 the first (left) part of the Bezier curve
     * @param ds1 the second (right) part of the Bezier curve
     */
    private static void splitBezier(Point2D.Double[] ds, Point2D.Double[] ds0, Point2D.Double[] ds1) {
        // Subdivide the X-Coordinates
        double x0 = ds[0].x;
        double x1 = ds[1].x;
        double x2 = ds[2].x;
        double x3 = ds[3].x;
        double midX12 = 0.5 * (x1 + x2);
        double leftX1 = 0.5 * (x0 + x1);
        double rightX2 = 0.5 * (x2 + x3);
        double leftX2 = 0.5 * (leftX1 + midX12);
        double rightX1 = 0.5 * (midX12 + rightX2);
        // De Casteljau subdivision at t = 0.5; splitX is the curve point shared as end of the left
        // half and start of the right half.
        double splitX = 0.5 * (leftX2 + rightX1);
        ds0[0].x = x0;
        ds0[1].x = leftX1;
        ds0[2].x = leftX2;
        ds0[3].x = splitX;
        ds1[0].x = splitX;
        ds1[1].x = rightX1;
        ds1[2].x = rightX2;
        ds1[3].x = x3;

        // Subdivide the Y-Coordinates
        double y0 = ds[0].y;
        double y1 = ds[1].y;
        double y2 = ds[2].y;
        double y3 = ds[3].y;
        double midY12 = 0.5 * (y1 + y2);
        double leftY1 = 0.5 * (y0 + y1);
        double rightY2 = 0.5 * (y2 + y3);
        double leftY2 = 0.5 * (leftY1 + midY12);
        double rightY1 = 0.5 * (midY12 + rightY2);
        double splitY = 0.5 * (leftY2 + rightY1);
        ds0[0].y = y0;
        ds0[1].y = leftY1;
        ds0[2].y = leftY2;
        ds0[3].y = splitY;
        ds1[0].y = splitY;
        ds1[1].y = rightY1;
        ds1[2].y = rightY2;
        ds1[3].y = y3;
    }

    private static double computeSquaredRasterSteps(Point2D.Double[] ds) {
        // Takes the larger squared length of the outer control polygon legs and a quarter of the
        // squared spans across them; the factor 18 scales this into an estimate of the squared
        // number of pixel steps needed to cover the curve.
        double dv0 = Math.max(Math.max(ds[0].distanceSq(ds[1]), ds[2].distanceSq(ds[3])), ds[0].distanceSq(ds[2])/4);
        double dv1 = Math.max(Math.max(ds[0].distanceSq(ds[1]), ds[2].distanceSq(ds[3])), ds[1].distanceSq(ds[3])/4);
        return 18 * Math.max(dv0, dv1);
    }

    /**
     * A pool of fixed size from which you can create a number of javaArray instances.
     *
     * Once you have created more instances than the size of the pool, any
     * further instances will be created on the fly, and not recycled.
     */
    private abstract static class InstancePool<T> {
        private Object[] array;
        private int n, counter;

        public InstancePool(int size) {
            array = new Object[size];
        }

        protected abstract T createInstance();

        /**
         * counter counts instances handed out and not yet recycled; when the pool is empty a new
         * instance is created.
         */
        public T create() {
            counter++;
            if (n == 0) {
                return createInstance();
            } else {
                Object instance = array[--n];
                array[n] = null;
                return (T) instance;
            }
        }

        /**
         * A recycled instance is not reset to values 0. Thus you
         * are responsible for resetting the values yourself.
         */
        public void recycle(T instance) {
            // Instances recycled while the pool is full are dropped rather than stored.
            counter--;
            if (n < array.length) {
                array[n++] = instance;
            }
        }

        /**
         * Clears stored instances and resets the outstanding count, so instances still in use are
         * no longer tracked.
         */
        public void dispose() {
            for (int i=0; i < n; i++) {
                array[i] = null;
            }
            n = 0;
            counter = 0;
        }
    }

    /**
     * Evaluates a cubic Bezier curve at evenly spaced parameter values using forward differences,
     * with three additions per coordinate per step.
     */
    private static class BezierRasterizer {
        private double x0, x1, x2, x3,
                y0, y1, y2, y3;

        /**
         * Forward differences of the cubic for a step size that spans the whole curve: position,
         * first, second and third difference.
         */
        public void init(Point2D.Double[] ds) {
            x0 = ds[0].x;
            x1 = ds[3].x - ds[0].x;
            x2 = 6 * (ds[3].x - 2 * ds[2].x + ds[1].x);
            x3 = 6 * (ds[3].x - 3 * ds[2].x + 3 * ds[1].x - ds[0].x);

            y0 = ds[0].y;
            y1 = ds[3].y - ds[0].y;
            y2 = 6 * (ds[3].y - 2 * ds[2].y + ds[1].y);
            y3 = 6 * (ds[3].y - 3 * ds[2].y + 3 * ds[1].y - ds[0].y);
        }

        public void step() {
            x0 += x1;
            x1 += x2;
            x2 += x3;

            y0 += y1;
            y1 += y2;
            y2 += y3;
        }

        public double getX() {
            return x0;
        }

        public double getY() {
            return y0;
        }

        /**
         * Rescales the forward differences so that each step covers
         * half the previous parameter interval, s times over.
         * @param s number of times the rasterisation shall be divided.
         */
        public void reduce(int s) {
            // Each pass halves the step: the third difference scales by 1/8, the second by 1/4
            // minus the new third, the first by 1/2 after subtracting the new second.
            for (int i=0; i < s; i++) {
                x3 *= 0.125;
                x2 = x2 * 0.25 - x3;
                x1 = (x1 - x2) * 0.5;

                y3 *= 0.125;
                y2 = y2 * 0.25 - y3;
                y1 = (y1 - y2) * 0.5;
            }
        }
    }
}
