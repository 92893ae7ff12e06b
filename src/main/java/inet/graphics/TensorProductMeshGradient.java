/*
 * Paints with a mesh of patches, each given by a 4×4 grid of control points and four corner
 * colors. addPatch appends patches to an ordered list. createContext passes that list and the
 * device transform to TensorProductMeshGradientContext and ignores the bounds and rendering hints.
 * A Patch fills in any of its four internal control points left null, using a Coons formula over
 * its twelve boundary points.
 */
package inet.graphics;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A {@link Paint} which paints a tensor product patch mesh
 *
 */
public class TensorProductMeshGradient implements Paint, Serializable {
    /**
     * The smallest part of the tensor product mesh
     *
     */
    public static class Patch implements Serializable {
        /**
         * The entries at indexes 1 and 2 in both dimensions are the internal points, and the
         * constructor derives any that are null from the other twelve.
         */
        private Point2D.Double[][] points = new Point2D.Double[4][4];
        /**
         * Both initial arrays are replaced by the caller's arrays in the constructor.
         */
        private Color[] colors = new Color[4];

        /**
         * Construct this patch. Missing internal points are computed as for a Coons patch.
         *
         * @param points The points of this patch
         * @param colors The corner colors
         */
        public Patch(final Point2D.Double[][] points, final Color[] colors) {
            // The arrays are kept by reference, so the internal points filled in below are written
            // into the caller's array.
            this.points = points;
            this.colors = colors;
            // All twelve boundary points must be non-null. Each call permutes the arguments so
            // that the corner nearest the missing point plays P00 and that corner's two
            // neighbouring edge points play P01 and P10.
            if(points[1][1] == null)
                points[1][1] = computeCoonInternalPoint( points[0][0],
                        points[0][1],
                        points[1][0],
                        points[0][3],
                        points[3][0],
                        points[3][1],
                        points[1][3],
                        points[3][3]);
            if(points[1][2] == null)
                points[1][2] = computeCoonInternalPoint( points[0][3],
                        points[0][2],
                        points[1][3],
                        points[0][0],
                        points[3][3],
                        points[3][2],
                        points[1][0],
                        points[3][0]);
            if(points[2][1] == null)
                points[2][1] = computeCoonInternalPoint( points[3][0],
                        points[3][1],
                        points[2][0],
                        points[3][3],
                        points[0][0],
                        points[0][1],
                        points[2][3],
                        points[0][3]);
            if(points[2][2] == null)
                points[2][2] = computeCoonInternalPoint( points[3][3],
                        points[3][2],
                        points[2][3],
                        points[3][0],
                        points[0][3],
                        points[0][2],
                        points[2][0],
                        points[0][0]);
        }

        /**
         * Compute the Coons internal point
         *
         * @param P00 Point
         * @param P01 Point
         * @param P10 Point
         * @param P03 Point
         * @param P30 Point
         * @param P31 Point
         * @param P13 Point
         * @param P33 Point
         * @return the internal point
         */
        private Point2D.Double computeCoonInternalPoint(
                final Point2D.Double P00,
                final Point2D.Double P01,
                final Point2D.Double P10,
                final Point2D.Double P03,
                final Point2D.Double P30,
                final Point2D.Double P31,
                final Point2D.Double P13,
                final Point2D.Double P33) {
            // The weights −4, 6, 6, −2, −2, 3, 3 and −1 sum to 9, so dividing by 9 makes the
            // result move with any translation of the points. On a grid with points[r][c] at (c,
            // r), x = (6·1 − 2·3 + 3·(1+3) − 3)/9 = 1, and y is also 1.
            double x = ( -4*P00.x + 6 *(P01.x + P10.x) - 2*(P03.x+P30.x) + 3 *(P31.x+P13.x) - P33.x)/9.0;
            double y = ( -4*P00.y + 6 *(P01.y + P10.y) - 2*(P03.y+P30.y) + 3 *(P31.y+P13.y) - P33.y)/9.0;
            return new Point2D.Double(x,y);
        }

        /**
         * Returns the stored array, so changes made through it alter this patch.
         */
        public Color[] getColors() {
            return colors;
        }

        /**
         * Returns the stored grid, including any computed internal points.
         */
        public Point2D.Double[][] getPoints() {
            return points;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (getClass() != o.getClass()) return false;
            final Patch patch = (Patch) o;
            // Colors are compared element by element and the point grid deeply, so patches built
            // from equal but distinct arrays are equal.
            if (!Arrays.equals(colors, patch.colors)) return false;
            if (!Arrays.deepEquals(points, patch.points)) return false;
            return true;
        }
    }

    /**
     * Keeps patches in insertion order, which is the order handed to the paint context.
     */
    private Collection<Patch> patches = new ArrayList<Patch>();

    /**
     * Create context for painting the patches of this mesh
     *
     * {@inheritDoc}
     */
    @Override
    public PaintContext createContext(
            final ColorModel colorModel,
            final Rectangle rectangle,
            final Rectangle2D rectangle2D,
            final AffineTransform affineTransform,
            final RenderingHints renderingHints) {
        // The context receives this live list itself, not a copy.
        return new TensorProductMeshGradientContext(colorModel, patches, affineTransform);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTransparency() {
        // Reported as TRANSLUCENT whatever the alpha of the patch colors.
        return TRANSLUCENT;
    }

    /**
     * Adds a patch to this mesh
     *
     * @param patch the patch to add
     */
    public void addPatch(final Patch patch) {
        // Nothing here rejects a null or repeated patch.
        patches.add(patch);
    }

    /**
     * Meshes are equal when their lists hold equal patches in the same order, since
     * ArrayList.equals compares position by position.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        final TensorProductMeshGradient that = (TensorProductMeshGradient) o;
        if (patches == null) {
            if (that.patches != null) return false;
        } else if (!patches.equals(that.patches)) return false;
        return true;
    }

}
