/*
 * Builds java.awt Paint objects for PDF shadings. getShaderPaint parses a shading dictionary once,
 * caches the result on the PDFObject and hides either a Gradient (axial or radial) or a Mesh
 * (patch mesh) behind the Shading base class. transform returns a copy bound to a new
 * shading-to-device transform, and createContext puts the Graphics2D transform in front of it
 * before asking the Shading for a PaintContext. Gradients build a colour table and map each device
 * pixel back through the inverse transform to a parameter s. Meshes decode the stream into patches
 * of a TensorProductMeshGradient and mask its output with the patch outlines.
 */
package com.sun.pdfview.pattern;

import com.sun.pdfview.PDFObject;
import com.sun.pdfview.colorspace.PDFColorSpace;
import com.sun.pdfview.function.PDFFunction;

import inet.BitReader;
import inet.DoubleDecodingReader;
import inet.graphics.TensorProductMeshGradient;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The paint of a shading, for the sh operator and shading patterns: axial and radial shadings
 * over their function, Coons and tensor-product patch meshes. It holds the transform from the
 * shading's space to device space; pixels the shading does not cover stay transparent.
 */
public class ShaderPaint implements Paint {

    /**
     * Used only to report shading types that are not drawn.
     */
    private static final Logger LOG = Logger.getLogger(ShaderPaint.class);
    /**
     * Both kinds of context report this model and fill rasters from int arrays packed as alpha,
     * red, green and blue.
     */
    private static final ColorModel ARGB = ColorModel.getRGBdefault();
    /** The number of colours an axial or radial shading is sampled into. */
    private static final int STEPS = 256;

    /**
     * Parsed once and shared by every copy that transform makes.
     */
    private final Shading shading;
    /**
     * Applied before the xform passed to createContext, so a point goes through this transform
     * first and then through xform.
     */
    private final AffineTransform transform;

    /**
     * Takes the transform without copying it, so every caller passes a fresh AffineTransform.
     */
    private ShaderPaint(Shading shading, AffineTransform transform) {
        this.shading = shading;
        this.transform = transform;
    }

    /**
     * The paint of a shading dictionary or stream in its own space, or null for a shading type
     * that is not drawn (function-based and triangle meshes).
     */
    public static ShaderPaint getShaderPaint(PDFObject shading, Map<String, PDFObject> resources) throws IOException {
        // A shading used many times is parsed only once; the cached paint has the identity
        // transform, and callers place it with transform(), which leaves the cached object
        // unchanged.
        Object cached = shading.getCache();
        if (cached instanceof ShaderPaint) {
            return (ShaderPaint) cached;
        }
        int type = shading.getDictRef("ShadingType").getIntValue();
        PDFColorSpace space = PDFColorSpace.getColorSpace(shading.getDictRef("ColorSpace"), resources);
        PDFFunction[] functions = null;
        // /Function may be one function or an array with one function per colour component, so it
        // is normalised to an array here.
        PDFObject fobj = shading.getDictRef("Function");
        if (fobj != null) {
            PDFObject[] items = fobj.getType() == PDFObject.ARRAY ? fobj.getArray() : new PDFObject[] { fobj };
            functions = new PDFFunction[items.length];
            for (int i = 0; i < items.length; i++) {
                functions[i] = PDFFunction.getFunction(items[i]);
            }
        }
        Shading result;
        // Only types 2 and 3 (gradients) and 6 and 7 (patch meshes) are drawn; any other type
        // returns before setCache, so the warning is logged again on each request.
        if (type == 2 || type == 3) {
            result = new Gradient(type == 3, shading, space, functions);
        } else if (type == 6 || type == 7) {
            result = new Mesh(type == 7, shading, space, functions);
        } else {
            LOG.warn("Shading type " + type + " is not drawn");
            return null;
        }
        // The cached paint stays in the shading's own space.
        ShaderPaint paint = new ShaderPaint(result, new AffineTransform());
        shading.setCache(paint);
        return paint;
    }

    /** This shading drawn through toDevice, from the shading's space to device space. */
    public ShaderPaint transform(AffineTransform toDevice) {
        // Copies toDevice so that later changes to the caller's transform do not move this paint.
        return new ShaderPaint(shading, new AffineTransform(toDevice));
    }

    @Override
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
            AffineTransform xform, RenderingHints hints) {
        // xform may be null, and it is copied so that concatenate does not change the caller's
        // transform.
        AffineTransform at = xform == null ? new AffineTransform() : new AffineTransform(xform);
        at.concatenate(transform);
        return shading.createContext(at, hints);
    }

    @Override
    public int getTransparency() {
        // Pixels the shading does not cover get alpha 0, so the paint can never be opaque.
        return Transparency.TRANSLUCENT;
    }

    /** The colour components for the function inputs: one function, or one per component. */
    private static float[] evaluate(PDFFunction[] functions, float[] inputs) {
        // One function returns every component for the inputs; with several functions, each
        // supplies the first value of its output, so three functions for RGB at t give [f0(t)[0],
        // f1(t)[0], f2(t)[0]].
        if (functions.length == 1) {
            return functions[0].calculate(inputs);
        }
        float[] out = new float[functions.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = functions[i].calculate(inputs)[0];
        }
        return out;
    }

    private static Color color(PDFColorSpace space, float[] components) {
        // The colour space's paint is assumed to be a java.awt.Color.
        return (Color) space.getPaint(components).getPaint();
    }

    private abstract static class Shading {

        /**
         * toDevice is already the full transform from shading space to device space.
         */
        abstract PaintContext createContext(AffineTransform toDevice, RenderingHints hints);
    }

    /** The context of a shading computed pixel by pixel from shading space. */
    private abstract static class PixelContext implements PaintContext {

        /**
         * Null when toDevice cannot be inverted, for example when a scale is zero; getRaster then
         * leaves every pixel at 0, which is transparent.
         */
        private final AffineTransform inverse;

        PixelContext(AffineTransform toDevice) {
            AffineTransform inv;
            try {
                inv = toDevice.createInverse();
            } catch (NoninvertibleTransformException e) {
                inv = null;
            }
            inverse = inv;
        }

        /** The ARGB value at a point of shading space. */
        abstract int getPixel(double x, double y);

        @Override
        public ColorModel getColorModel() {
            return ARGB;
        }

        @Override
        public Raster getRaster(int x, int y, int w, int h) {
            // A new int array is zero-filled, so every pixel starts transparent.
            int[] data = new int[w * h];
            double[] pt = new double[2];
            // The inverse != null test skips the whole fill, not just one row.
            for (int j = 0; j < h && inverse != null; j++) {
                for (int i = 0; i < w; i++) {
                    // Each pixel is sampled at its centre and mapped back into shading space.
                    pt[0] = x + i + 0.5;
                    pt[1] = y + j + 0.5;
                    inverse.transform(pt, 0, pt, 0, 1);
                    data[j * w + i] = getPixel(pt[0], pt[1]);
                }
            }
            // The raster's data elements are packed ints in the same layout that getPixel returns.
            WritableRaster raster = ARGB.createCompatibleWritableRaster(w, h);
            raster.setDataElements(0, 0, w, h, data);
            return raster;
        }

        @Override
        public void dispose() {
        }
    }

    /**
     * An axial (type 2) or radial (type 3) shading, its function sampled over /Domain.
     */
    private static class Gradient extends Shading {

        private final boolean radial;
        /**
         * Axial: x0 y0 x1 y1. Radial: x0 y0 r0 x1 y1 r1, as radialParameter indexes them.
         */
        private final double[] coords;
        /**
         * Both ends default to false, meaning that nothing is painted beyond them.
         */
        private final boolean[] extend = new boolean[2];
        /**
         * The function's colours at STEPS evenly spaced parameters, as ARGB ints.
         */
        private final int[] colors = new int[STEPS];

        Gradient(boolean radial, PDFObject shading, PDFColorSpace space, PDFFunction[] functions) throws IOException {
            this.radial = radial;
            PDFObject[] c = shading.getDictRef("Coords").getArray();
            coords = new double[c.length];
            for (int i = 0; i < c.length; i++) {
                coords[i] = c[i].getDoubleValue();
            }
            PDFObject domain = shading.getDictRef("Domain");
            // /Domain defaults to 0..1 when it is absent.
            float t0 = domain == null ? 0 : domain.getAt(0).getFloatValue();
            float t1 = domain == null ? 1 : domain.getAt(1).getFloatValue();
            PDFObject ext = shading.getDictRef("Extend");
            // A missing /Extend leaves both ends unextended.
            for (int i = 0; ext != null && i < 2; i++) {
                extend[i] = ext.getAt(i).getBooleanValue();
            }
            for (int i = 0; i < STEPS; i++) {
                // i = 0 gives t0 and i = 255 gives t1; with domain 0..1, i = 128 gives t =
                // 128/255, about 0.502.
                float t = t0 + (t1 - t0) * i / (STEPS - 1);
                colors[i] = color(space, evaluate(functions, new float[] { t })).getRGB();
            }
        }

        @Override
        PaintContext createContext(AffineTransform toDevice, RenderingHints hints) {
            return new PixelContext(toDevice) {
                @Override
                int getPixel(double x, double y) {
                    double s = radial ? radialParameter(x, y) : axialParameter(x, y);
                    // s = 0.5 picks round(127.5) = 128; NaN means the point is outside the shading
                    // and yields a transparent pixel.
                    return Double.isNaN(s) ? 0 : colors[(int) Math.round(s * (STEPS - 1))];
                }
            };
        }

        /** s within 0..1, the end for an extended side, else NaN: nothing painted. */
        private double extended(double s) {
            // Below 0 the start colour is used only if the start is extended; above 1 the end
            // colour is used only if the end is extended.
            if (s < 0) {
                return extend[0] ? 0 : Double.NaN;
            } else if (s > 1) {
                return extend[1] ? 1 : Double.NaN;
            }
            return s;
        }

        /** The position of the point's projection on the axis, 0 at its start and 1 at its end. */
        private double axialParameter(double x, double y) {
            // s = ((p - p0)·d)/|d|²; for the axis (0,0) to (10,0) and the point (4,3), s = 40/100
            // = 0.4.
            double dx = coords[2] - coords[0];
            double dy = coords[3] - coords[1];
            double len2 = dx * dx + dy * dy;
            // An axis of zero length gives s = 0 everywhere, so the whole area takes the start
            // colour.
            return extended(len2 == 0 ? 0 : ((x - coords[0]) * dx + (y - coords[1]) * dy) / len2);
        }

        /**
         * The largest s whose circle, between the start circle (s = 0) and the end circle (s =
         * 1) or beyond an extended end, passes through the point with a radius of 0 or more.
         */
        private double radialParameter(double x, double y) {
            // The circle at s has centre c0 + s·(c1 - c0) and radius r0 + s·dr; the point lies on
            // it when |p - c(s)|² = r(s)², which expands to a·s² - 2·b·s + c = 0 with the a, b and
            // c below.
            double r0 = coords[2];
            double cdx = coords[3] - coords[0];
            double cdy = coords[4] - coords[1];
            double dr = coords[5] - r0;
            double pdx = x - coords[0];
            double pdy = y - coords[1];
            double a = cdx * cdx + cdy * cdy - dr * dr;
            double b = pdx * cdx + pdy * cdy + r0 * dr;
            double c = pdx * pdx + pdy * pdy - r0 * r0;
            // When a is 0 the equation is linear, so s = c/(2b); if b is also 0, no single s fits
            // and the pixel is not painted.
            if (a == 0) {
                return b == 0 ? Double.NaN : radialCheck(c / (2 * b), r0, dr);
            }
            double disc = b * b - a * c;
            // A negative discriminant means that no circle of the family passes through the point.
            if (disc < 0) {
                return Double.NaN;
            }
            double root = Math.sqrt(disc);
            double s1 = (b + root) / a;
            double s2 = (b - root) / a;
            // The larger root wins because later circles cover earlier ones, and the smaller root
            // is the fallback. For concentric circles with r0 = 0 and r1 = 10, a point at distance
            // 5 gives a = -100, b = 0, c = 25 and roots -0.5 and 0.5, so s = 0.5.
            double s = radialCheck(Math.max(s1, s2), r0, dr);
            return Double.isNaN(s) ? radialCheck(Math.min(s1, s2), r0, dr) : s;
        }

        private double radialCheck(double s, double r0, double dr) {
            // A circle with a negative radius does not exist, so such an s is rejected before
            // extended applies the range rule.
            return r0 + s * dr < 0 ? Double.NaN : extended(s);
        }
    }

    /**
     * A Coons (type 6) or tensor-product (type 7) patch mesh, read from the stream into the
     * patches of a {@link TensorProductMeshGradient}.
     */
    private static class Mesh extends Shading {

        /** Where the 12 boundary and 4 inner points of a patch, in stream order, go in its grid. */
        private static final int[][] GRID = { { 0, 0 }, { 0, 1 }, { 0, 2 }, { 0, 3 }, { 1, 3 }, { 2, 3 }, { 3, 3 },
                { 3, 2 }, { 3, 1 }, { 3, 0 }, { 2, 0 }, { 1, 0 }, { 1, 1 }, { 1, 2 }, { 2, 2 }, { 2, 1 } };

        /**
         * Receives every decoded patch, and its context supplies the colours inside them.
         */
        private final TensorProductMeshGradient mesh = new TensorProductMeshGradient();
        /** The outline of each patch, in shading space. */
        private final List<Shape> outlines = new ArrayList<Shape>();

        Mesh(boolean tensor, PDFObject shading, PDFColorSpace space, PDFFunction[] functions) throws IOException {
            int coordBits = shading.getDictRef("BitsPerCoordinate").getIntValue();
            int compBits = shading.getDictRef("BitsPerComponent").getIntValue();
            int flagBits = shading.getDictRef("BitsPerFlag").getIntValue();
            // /Decode holds the min and max for x, then for y, then one pair per colour value: a
            // single pair for t when functions are present.
            PDFObject[] d = shading.getDictRef("Decode").getArray();
            double[] decode = new double[d.length];
            for (int i = 0; i < d.length; i++) {
                decode[i] = d[i].getDoubleValue();
            }
            // With functions, each corner carries one parameter t that goes through the functions;
            // otherwise it carries one value per colour-space component.
            int comps = functions != null ? 1 : space.getNumComponents();
            // A Coons patch has only its 12 boundary points; a tensor patch adds the 4 inner
            // control points.
            int count = tensor ? 16 : 12;
            InputStream in = new ByteArrayInputStream(shading.getStream());
            Point2D.Double[] previous = null;
            Color[] previousColors = null;
            try {
                while (true) {
                    // each patch starts on a byte boundary
                    BitReader bits = new BitReader(in);
                    // Flag 0 starts a patch with all of its points and four colours; flags 1 to 3
                    // reuse an edge of the previous patch.
                    int flag = bits.read(flagBits);
                    Point2D.Double[] points = new Point2D.Double[16];
                    Color[] colors = new Color[4];
                    int first = 0;
                    if (flag != 0) {
                        // A flagged patch with no previous patch stops the reading, and no later
                        // patches are added.
                        if (previous == null) {
                            break;
                        }
                        // the edge shared with the previous patch becomes the first edge
                        for (int i = 0; i < 4; i++) {
                            // Flag 1 takes previous points 3 to 6, flag 2 takes points 6 to 9, and
                            // flag 3 takes points 9, 10, 11 and 0.
                            points[i] = previous[(3 * flag + i) % 12];
                        }
                        // Flag 1 reuses previous colours 1 and 2, flag 2 reuses colours 2 and 3,
                        // and flag 3 reuses colours 3 and 0.
                        colors[0] = previousColors[flag % 4];
                        colors[1] = previousColors[(flag + 1) % 4];
                        // The loops below then read points from index 4 and colours from index
                        // first/2 = 2.
                        first = 4;
                    }
                    // For a Coons patch, points 12 to 15 stay null, so those inner grid cells are
                    // left null in addPatch.
                    for (int i = first; i < count; i++) {
                        // Each point is read as x and then y, each coordBits wide and mapped onto
                        // its own decode pair.
                        double x = read(bits, coordBits, decode[0], decode[1]);
                        points[i] = new Point2D.Double(x, read(bits, coordBits, decode[2], decode[3]));
                    }
                    for (int i = first / 2; i < 4; i++) {
                        float[] c = new float[comps];
                        for (int k = 0; k < comps; k++) {
                            // Component k uses decode entries 4 + 2k and 5 + 2k.
                            c[k] = (float) read(bits, compBits, decode[4 + 2 * k], decode[5 + 2 * k]);
                        }
                        colors[i] = color(space, functions != null ? evaluate(functions, c) : c);
                    }
                    addPatch(points, colors);
                    // Kept so that the next flagged patch can take its edge and corner colours.
                    previous = points;
                    previousColors = colors;
                }
            } catch (EOFException e) {
                // the end of the data, perhaps inside a patch that is then left out
            }
        }

        /** A value of bits bits mapped onto min..max. */
        private static double read(BitReader bits, int count, double min, double max) throws IOException {
            return new DoubleDecodingReader(min, max, count, bits).read();
        }

        private void addPatch(Point2D.Double[] points, Color[] colors) {
            // Stored as grid[row][column], at the positions given by GRID.
            Point2D.Double[][] grid = new Point2D.Double[4][4];
            for (int i = 0; i < points.length; i++) {
                if (points[i] != null) {
                    grid[GRID[i][0]][GRID[i][1]] = points[i];
                }
            }
            mesh.addPatch(new TensorProductMeshGradient.Patch(grid, colors));
            GeneralPath outline = new GeneralPath();
            // Traces the boundary as four cubic curves with control points (1, 2), (4, 5), (7, 8)
            // and (10, 11), ending at points 3, 6, 9 and finally at point 0, where the outline
            // began.
            outline.moveTo(points[0].x, points[0].y);
            for (int i = 1; i < 12; i += 3) {
                Point2D.Double end = points[(i + 2) % 12];
                outline.curveTo(points[i].x, points[i].y, points[i + 1].x, points[i + 1].y, end.x, end.y);
            }
            outline.closePath();
            // Used by getRaster to clear pixels that lie outside every patch.
            outlines.add(outline);
        }

        @Override
        PaintContext createContext(final AffineTransform toDevice, RenderingHints hints) {
            // Null bounds are passed; only the transform and hints are given to the gradient.
            final PaintContext context = mesh.createContext(ARGB, null, null, toDevice, hints);
            return new PaintContext() {
                @Override
                public ColorModel getColorModel() {
                    return ARGB;
                }

                /** The mesh's pixels where a patch lies, transparent elsewhere. */
                @Override
                public Raster getRaster(int x, int y, int w, int h) {
                    int[] data = (int[]) context.getRaster(x, y, w, h).getDataElements(0, 0, w, h, null);
                    // A new grey image is all zeros, so only pixels covered by a filled outline
                    // become non-zero.
                    BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
                    Graphics2D g = mask.createGraphics();
                    // The translation is applied after toDevice, so outlines go from shading space
                    // to device space and then into the tile's own coordinates, where (x, y)
                    // becomes (0, 0).
                    g.translate(-x, -y);
                    g.transform(toDevice);
                    g.setColor(Color.WHITE);
                    for (Shape outline : outlines) {
                        g.fill(outline);
                    }
                    g.dispose();
                    // The mask bytes are read in step with data, one row of w pixels after
                    // another.
                    byte[] covered = ((DataBufferByte) mask.getRaster().getDataBuffer()).getData();
                    for (int i = 0; i < data.length; i++) {
                        // Any non-zero mask value keeps the mesh colour; a zero value makes the
                        // pixel transparent.
                        if (covered[i] == 0) {
                            data[i] = 0;
                        }
                    }
                    WritableRaster raster = ARGB.createCompatibleWritableRaster(w, h);
                    raster.setDataElements(0, 0, w, h, data);
                    return raster;
                }

                @Override
                public void dispose() {
                    // The wrapper holds no resources of its own, so it only releases the mesh's
                    // context.
                    context.dispose();
                }
            };
        }
    }
}
