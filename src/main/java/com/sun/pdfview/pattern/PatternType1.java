package com.sun.pdfview.pattern;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFObject;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFPaint;
import com.sun.pdfview.PDFParser;
import com.sun.pdfview.PDFRenderer;
import com.sun.pdfview.colorspace.PDFColorSpace;
import com.sun.pdfview.colorspace.PatternSpace;
import com.sun.pdfview.font.ttf.FontGenerationListener;

import inet.PDFDecrypter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The paint of a tiling pattern: its cell, parsed once into the commands of a page of its own
 * (marked skip), is rendered into an image at the device's resolution and repeated every /XStep
 * and /YStep of pattern space. An uncoloured pattern paints its cell in the colour given with it.
 */
public class PatternType1 extends PDFPaint {

    /**
     * The largest tile image, in pixels, along either axis.
     */
    private static final int MAX_SIZE = 2048;
    /** The most copies of the cell drawn into a tile along each axis (a step far below the /BBox, or 0). */
    private static final int MAX_COPIES = 64;

    private final PDFPage cell;
    private final Rectangle2D bbox;
    private final double xStep;
    private final double yStep;
    private final AffineTransform matrix;
    /** The colour of an uncoloured pattern, else null. */
    private final Color color;
    /** The paints last made, by their transform from pattern space to device space. */
    private final Map<AffineTransform, Paint> paints = new LinkedHashMap<AffineTransform, Paint>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<AffineTransform, Paint> eldest) {
            // A third insertion evicts the entry that was inserted first.
            return size() > 2;
        }
    };

    private PatternType1(PDFObject pattern, PDFPage cell, Color color) throws IOException {
        // No fixed paint is passed up; getPaint and getDevicePaint build tiles on demand.
        super(null);
        this.cell = cell;
        this.bbox = PDFFile.parseRect(pattern.getDictRef("BBox"));
        // The absolute value keeps the tile size positive for negative steps.
        this.xStep = Math.abs(pattern.getDictRef("XStep").getDoubleValue());
        this.yStep = Math.abs(pattern.getDictRef("YStep").getDoubleValue());
        this.matrix = matrix(pattern);
        this.color = color;
    }

    /**
     * The paint of a tiling pattern.
     *
     * @param space the Pattern colour space it was selected in
     * @param components the colour of an uncoloured pattern in the space's underlying space
     */
    public static PDFPaint getPattern(PDFObject pattern, Map<String, PDFObject> resources, PDFColorSpace space,
            float[] components, int pageIndex, PDFDecrypter decrypter, FontGenerationListener listener) throws IOException {
        Color color = null;
        PDFColorSpace base = space instanceof PatternSpace ? ((PatternSpace) space).getBase() : null;
        // Only an uncoloured pattern (PaintType 2) with enough components gets a colour; otherwise
        // the cell keeps its own colours.
        if (pattern.getDictRef("PaintType").getIntValue() == 2 && base != null && components.length >= base.getNumComponents()) {
            color = (Color) base.getPaint(components).getPaint();
        }
        // A cell parsed earlier for this pattern object is reused, so only the colour may differ.
        Object cached = pattern.getCache();
        if (cached instanceof PDFPage) {
            return new PatternType1(pattern, (PDFPage) cached, color);
        }
        // The cell is a page whose bounds are the pattern's /BBox.
        PDFPage cell = new PDFPage(pageIndex, PDFFile.parseRect(pattern.getDictRef("BBox")), 0, null, false, decrypter,
                null, null);
        // cached before the parse, so a cell that uses its own pattern is parsed once
        pattern.setCache(cell);
        PDFObject cellResources = pattern.getDictRef("Resources");
        PDFParser parser = new PDFParser(cell, pattern.getStream(),
                cellResources != null ? cellResources.getDictionary() : resources, listener);
        parser.setSkip(true);
        parser.go(true);
        return new PatternType1(pattern, cell, color);
    }

    /** The /Matrix of a pattern, from pattern space to the page's default space. */
    static AffineTransform matrix(PDFObject pattern) throws IOException {
        PDFObject m = pattern.getDictRef("Matrix");
        // A missing /Matrix is the identity.
        if (m == null) {
            return new AffineTransform();
        }
        double[] values = new double[6];
        for (int i = 0; i < 6; i++) {
            values[i] = m.getAt(i).getDoubleValue();
        }
        return new AffineTransform(values);
    }

    /** The pattern in the page's default space, its cell rendered at 1 pixel per unit. */
    @Override
    public Paint getPaint() {
        return getTilePaint(matrix);
    }

    @Override
    public Paint getDevicePaint(PDFRenderer renderer) {
        AffineTransform at = renderer.getInitialTransform();
        at.concatenate(matrix);
        return getTilePaint(at);
    }

    /** The cell rendered for toDevice, from pattern space to device space. */
    private synchronized Paint getTilePaint(AffineTransform toDevice) {
        // Lookup uses AffineTransform equality, so an equal transform finds the earlier tile.
        Paint paint = paints.get(toDevice);
        if (paint != null) {
            return paint;
        }
        // The hypotenuse is the device length of one pattern unit along x; an xStep of 10 at scale
        // 2 gives 20 pixels.
        int w = size(xStep * Math.hypot(toDevice.getScaleX(), toDevice.getShearY()));
        int h = size(yStep * Math.hypot(toDevice.getShearX(), toDevice.getScaleY()));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // the cell, clipped to its /BBox, as placed every XStep and YStep: each copy reaching
        // into the tile, which starts at the cell's origin. Image rows follow pattern y; the
        // tile's transform turns them the right way up
        int nx = (int) Math.min(MAX_COPIES, Math.ceil(bbox.getWidth() / xStep));
        int ny = (int) Math.min(MAX_COPIES, Math.ceil(bbox.getHeight() / yStep));
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                // One step of pattern space fills the whole image, w pixels across and h down.
                AffineTransform cellToImage = AffineTransform.getScaleInstance(w / xStep, h / yStep);
                // Copy i is moved back by i steps so the part of it that reaches into the first
                // cell lands in the image.
                cellToImage.translate(-i * xStep - bbox.getX(), -j * yStep - bbox.getY());
                // Each copy draws on its own Graphics2D, so one copy's clip does not narrow the
                // next.
                PDFRenderer renderer = new PDFRenderer(cell, (Graphics2D) g.create(), cellToImage, null);
                renderer.clip(new GeneralPath(bbox));
                renderer.run(null, null);
            }
        }
        g.dispose();
        if (color != null) {
            // Every pixel takes the pattern colour while keeping its own alpha, so the cell's
            // coverage becomes the mask.
            int rgb = color.getRGB() & 0xffffff;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    image.setRGB(x, y, (image.getRGB(x, y) & 0xff000000) | rgb);
                }
            }
        }
        // The texture repeats every xStep by yStep of pattern space, anchored at the /BBox origin.
        paint = new TilePaint(new TexturePaint(image, new Rectangle2D.Double(bbox.getX(), bbox.getY(), xStep, yStep)),
                new AffineTransform(toDevice));
        // The key is copied so that later changes to the caller's transform cannot change the
        // cache entry.
        paints.put(new AffineTransform(toDevice), paint);
        return paint;
    }

    private static int size(double pixels) {
        // At least 1 and at most MAX_SIZE: 0.3 pixels gives 1, and 5000 gives 2048.
        return (int) Math.max(1, Math.min(MAX_SIZE, Math.ceil(pixels)));
    }

    /** A texture of pattern space drawn through a transform to device space. */
    static class TilePaint implements Paint {

        private final TexturePaint texture;
        private final AffineTransform transform;

        TilePaint(TexturePaint texture, AffineTransform transform) {
            this.texture = texture;
            this.transform = transform;
        }

        @Override
        public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
                AffineTransform xform, RenderingHints hints) {
            // The incoming xform is copied so the caller's transform is left unchanged.
            AffineTransform at = xform == null ? new AffineTransform() : new AffineTransform(xform);
            // The tile's pattern-to-device transform applies first, then the graphics transform.
            at.concatenate(transform);
            return texture.createContext(cm, deviceBounds, userBounds, at, hints);
        }

        @Override
        public int getTransparency() {
            return texture.getTransparency();
        }
    }
}
