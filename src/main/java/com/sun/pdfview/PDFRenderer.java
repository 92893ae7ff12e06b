package com.sun.pdfview;

import com.sun.pdfview.command.PDFCmd;
import com.sun.pdfview.font.PDFFont;
import com.sun.pdfview.font.PDFGlyph;

import inet.FontInfoCache;
import inet.PDFObjectList;
import inet.elements.DrawableElement;
import inet.elements.PDFShape;
import inet.elements.TextWrapper;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Executes the commands of a page on a Graphics2D whose transform is left alone: every shape is
 * turned into device space here. With an object list given, the fills, strokes, clips, images
 * and texts drawn are recorded in it as the page's elements.
 */
public class PDFRenderer {

    private static final Logger LOG = Logger.getLogger(PDFRenderer.class);

    /** Paint bits of the text render mode. */
    public static final int TEXT_FILL = 2;
    /**
     * The mode is a bit set, e.g. 3 fills and strokes, 4 only clips, 0 draws nothing.
     */
    public static final int TEXT_STROKE = 1;
    public static final int TEXT_CLIP = 4;

    /** How often, in milliseconds, the observer hears of the progress. */
    private static final long UPDATE_INTERVAL = 100;

    /**
     * The graphics state of the renderer.
     */
    public static class GraphicsState implements Cloneable {
        private AffineTransform xform;
        private Shape clip;
        private PDFPaint fillPaint = new PDFPaint(Color.BLACK);
        private PDFPaint strokePaint = new PDFPaint(Color.BLACK);
        private BasicStroke stroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10);
        private float fillAlpha = 1;
        private float strokeAlpha = 1;
        private int textMode = TEXT_FILL;

        /** The device-space clip, null when there is none. */
        public Shape getClip() {
            return clip;
        }

        public PDFPaint getFillPaint() {
            return fillPaint;
        }

        public PDFPaint getStrokePaint() {
            return strokePaint;
        }

        /** The stroke in user space. */
        public BasicStroke getStroke() {
            return stroke;
        }

        @Override
        protected GraphicsState clone() {
            try {
                GraphicsState copy = (GraphicsState) super.clone();
                // The transform is copied because transform() concatenates in place. Clip, paints
                // and stroke stay shared with the copy; they are only ever replaced, and
                // clipDevice always builds a new Area.
                copy.xform = new AffineTransform(xform);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final PDFPage page;
    private final Graphics2D g;
    private final PDFObjectList recording;
    private final AffineTransform initial;
    private final Deque<GraphicsState> stack = new ArrayDeque<GraphicsState>();
    private GraphicsState state = new GraphicsState();
    /**
     * Volatile so that a stop() from another thread is seen by the loop.
     */
    private volatile boolean stopped;
    /** Whether the command being executed is not page content. */
    private boolean skipping;
    /** The glyph outlines of clipping text, in device space, applied when the text ends. */
    private GeneralPath textClip;
    /** When not null, what is painted is added here instead of drawn (see getFilledArea). */
    private Area filled;

    /**
     * @param page the page whose commands are executed
     * @param g where to draw
     * @param initial the transform from the page's user space to device space
     * @param recording where to record the elements drawn, or null
     */
    public PDFRenderer(PDFPage page, Graphics2D g, AffineTransform initial, PDFObjectList recording) {
        this.page = page;
        this.g = g;
        this.recording = recording;
        // Copied so that the caller's transform is never changed by transform().
        this.initial = new AffineTransform(initial);
        state.xform = new AffineTransform(initial);
    }

    /**
     * Executes every command of the page, telling the observer of the progress: SOMEBITS while
     * drawing, then ALLBITS, ERROR or, when stopped, ABORT. A command that fails is logged and
     * skipped.
     */
    public void run(ImageObserver observer, Image image) {
        int flags = ImageObserver.ALLBITS;
        int width = image == null ? 0 : image.getWidth(null);
        int height = image == null ? 0 : image.getHeight(null);
        try {
            long lastUpdate = System.currentTimeMillis();
            for (PDFCmd cmd : page.getCommands()) {
                if (stopped) {
                    flags = ImageObserver.ABORT;
                    break;
                }
                // Skipped commands still draw; only their recording is suppressed in
                // addToCurrentPage.
                skipping = cmd.isSkip();
                try {
                    cmd.execute(this);
                } catch (RuntimeException e) {
                    LOG.warn("Drawing " + cmd.getClass().getSimpleName() + " failed", e);
                }
                // Progress updates are throttled to one per interval.
                if (observer != null && System.currentTimeMillis() - lastUpdate > UPDATE_INTERVAL) {
                    observer.imageUpdate(image, ImageObserver.SOMEBITS, 0, 0, width, height);
                    lastUpdate = System.currentTimeMillis();
                }
            }
        } catch (RuntimeException e) {
            LOG.error("Rendering page " + (page.getPageIndex() + 1) + " failed", e);
            flags = ImageObserver.ERROR;
        } finally {
            // The graphics is disposed even on failure, so a renderer can run only once.
            g.dispose();
        }
        if (observer != null) {
            observer.imageUpdate(image, flags, 0, 0, width, height);
        }
    }

    /**
     * Executes the commands of a page without drawing and returns the union of the device shapes
     * they fill and stroke and of the images they paint (the shape of a Type 3 glyph).
     *
     * @param transform the transform from the page's user space to device space
     */
    public static Area getFilledArea(PDFPage page, AffineTransform transform) {
        // The 1x1 image only supplies a Graphics2D; with filled set, nothing is drawn on it.
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        PDFRenderer renderer = new PDFRenderer(page, image.createGraphics(), transform, null);
        renderer.filled = new Area();
        renderer.run(null, null);
        return renderer.filled;
    }

    /** Stops a run between two commands. */
    void stop() {
        stopped = true;
    }

    /** A copy of the current device transform. */
    public AffineTransform getTransform() {
        return new AffineTransform(state.xform);
    }

    /** A copy of the transform from the page's default space to device space (patterns). */
    public AffineTransform getInitialTransform() {
        return new AffineTransform(initial);
    }

    public GraphicsState getCurrentState() {
        return state;
    }

    /** q: saves the graphics state. */
    public void push() {
        stack.push(state.clone());
    }

    /** Q: restores the graphics state; a changed clip is recorded. */
    public void pop() {
        // A Q without a matching q is ignored.
        if (stack.isEmpty()) {
            return;
        }
        Shape oldClip = state.clip;
        state = stack.pop();
        // Reference comparison is enough because every clip change installs a new object, so a
        // different reference means the clip changed since the matching push.
        if (state.clip != oldClip) {
            recordClip();
        }
    }

    /** Concatenates at to the current transform. */
    public void transform(AffineTransform at) {
        state.xform.concatenate(at);
    }

    public void setFillPaint(PDFPaint paint) {
        state.fillPaint = paint;
    }

    public void setStrokePaint(PDFPaint paint) {
        state.strokePaint = paint;
    }

    public void setStroke(BasicStroke stroke) {
        state.stroke = stroke;
    }

    public void setFillAlpha(float alpha) {
        state.fillAlpha = alpha;
    }

    public void setStrokeAlpha(float alpha) {
        state.strokeAlpha = alpha;
    }

    /**
     * Sets the paint bits of the text drawn next; the outlines of text drawn with the clip bit so
     * far become part of the clip.
     */
    public void setTextMode(int mode) {
        // Pending clipping text is applied before the mode changes, so it is not lost or mixed
        // with the next mode's text.
        if (textClip != null) {
            clipDevice(textClip);
            textClip = null;
        }
        state.textMode = mode;
        if ((mode & TEXT_CLIP) != 0) {
            textClip = new GeneralPath();
        }
    }

    /**
     * Fills and/or strokes a path of user space and records it.
     *
     * @return the device bounds drawn
     */
    public Rectangle2D paint(GeneralPath path, boolean fill, boolean stroke) {
        Shape device = state.xform.createTransformedShape(path);
        if (fill) {
            draw(device, state.fillPaint, state.fillAlpha);
        }
        float deviceWidth = 0;
        if (stroke) {
            // Device width is user width times the mean scale, e.g. width 2 under a 4 by 1 scale
            // gives 2 * sqrt(4) = 4.
            deviceWidth = (float) (state.stroke.getLineWidth() * scale(state.xform));
            draw(strokeOutline(path, state.stroke), state.strokePaint, state.strokeAlpha);
        }
        // The second argument marks a path with no segments.
        PDFShape shape = new PDFShape(false, path.getPathIterator(null).isDone(), page.getPageIndex());
        shape.setShape(device);
        Rectangle2D bounds = device.getBounds2D();
        shape.setX(bounds.getX());
        shape.setY(bounds.getY());
        if (stroke) {
            BasicStroke s = state.stroke;
            shape.setStroke(new BasicStroke(deviceWidth, s.getEndCap(), s.getLineJoin(), s.getMiterLimit(),
                    s.getDashArray(), s.getDashPhase()));
            shape.setStrokePDFPaint(state.strokePaint);
        }
        if (fill) {
            shape.setFillPDFPaint(state.fillPaint);
        }
        addToCurrentPage(shape);
        return bounds;
    }

    /**
     * The device outline of a user-space path stroked with stroke; when drawn, at least one device
     * pixel wide.
     */
    private Shape strokeOutline(Shape path, BasicStroke stroke) {
        double scale = scale(state.xform);
        // Hairline handling: when drawing and the device width would be under one pixel, the path
        // is stroked in device space at width 1 so thin lines stay visible. The dash pattern and
        // phase are scaled to device units, e.g. dash [3, 2] at scale 2 becomes [6, 4]. The miter
        // limit is raised to at least 1 because BasicStroke rejects a smaller one with a miter
        // join.
        if (filled == null && stroke.getLineWidth() * scale < 1) {
            Shape device = state.xform.createTransformedShape(path);
            float[] dash = stroke.getDashArray();
            if (dash != null) {
                dash = dash.clone();
                for (int i = 0; i < dash.length; i++) {
                    dash[i] *= scale;
                }
            }
            return new BasicStroke(1, stroke.getEndCap(), stroke.getLineJoin(), Math.max(1, stroke.getMiterLimit()),
                    dash, (float) (stroke.getDashPhase() * scale)).createStrokedShape(device);
        }
        // Stroking in user space before transforming keeps the outline skewed correctly under a
        // non-uniform transform.
        return state.xform.createTransformedShape(stroke.createStrokedShape(path));
    }

    /** The mean scale of a transform. */
    private static double scale(AffineTransform at) {
        // The square root of the absolute determinant: a scale of 2 by 8 gives 4, a rotation gives
        // 1, and a singular transform gives 0.
        return Math.sqrt(Math.abs(at.getDeterminant()));
    }

    private void draw(Shape device, PDFPaint paint, float alpha) {
        // While collecting, every shape is added whatever its paint, alpha or clip.
        if (filled != null) {
            filled.add(new Area(device));
            return;
        }
        // A null paint draws nothing, but paint() still records the shape.
        if (paint == null) {
            return;
        }
        // Clip and composite are set on every draw because the state may have changed since the
        // last one; a null clip clears it.
        g.setClip(state.clip);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        g.setPaint(paint.getDevicePaint(this));
        g.fill(device);
    }

    /** Fills the clip area, or the whole page without one, with a paint (the sh operator). */
    public Rectangle2D fillClip(PDFPaint paint) {
        // Without a clip the page box is mapped by the initial transform, not the current one.
        Shape area = state.clip != null ? state.clip : initial.createTransformedShape(page.getBBox());
        draw(area, paint, state.fillAlpha);
        return area.getBounds2D();
    }

    /** Intersects the clip with a path of user space and records the new clip. */
    public void clip(GeneralPath s) {
        clipDevice(state.xform.createTransformedShape(s));
    }

    private void clipDevice(Shape device) {
        if (state.clip == null) {
            state.clip = new Area(device);
        } else {
            Area area = new Area(state.clip);
            area.intersect(new Area(device));
            state.clip = area;
        }
        recordClip();
    }

    private void recordClip() {
        Shape clip = state.clip;
        // A null clip, as after restoring a state without one, is recorded as empty and without a
        // position.
        PDFShape shape = new PDFShape(true, clip == null || clip.getBounds2D().isEmpty(), page.getPageIndex());
        shape.setShape(clip);
        if (clip != null) {
            shape.setX(clip.getBounds2D().getX());
            shape.setY(clip.getBounds2D().getY());
        }
        addToCurrentPage(shape);
    }

    /**
     * Draws an image into the unit square of user space; a stencil mask is painted with the fill
     * colour. While the area painted is collected, the image's pixels that are not transparent
     * are added to it.
     *
     * @return the device bounds drawn
     */
    public Rectangle2D drawImage(PDFImage image) {
        BufferedImage bi = image.getBufferedImage(image.getDecrypter());
        if (image.isImageMask()) {
            Paint fill = state.fillPaint == null ? Color.BLACK : state.fillPaint.getPaint();
            // Only a plain Color gives the mask its colour; any other paint falls back to black.
            // The colour's own alpha is dropped.
            int rgb = (fill instanceof Color ? (Color) fill : Color.BLACK).getRGB() & 0xffffff;
            BufferedImage colored = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < bi.getHeight(); y++) {
                for (int x = 0; x < bi.getWidth(); x++) {
                    // Keeps the mask's alpha and replaces its RGB with the fill colour.
                    colored.setRGB(x, y, (bi.getRGB(x, y) & 0xff000000) | rgb);
                }
            }
            bi = colored;
        }
        AffineTransform at = new AffineTransform(state.xform);
        // Maps pixels onto the unit square with rows flipped, since image rows run down and user
        // space runs up. For a 100 by 50 image, pixel (0, 0) goes to (0, 1) and pixel (100, 50) to
        // (1, 0).
        at.concatenate(new AffineTransform(1.0 / bi.getWidth(), 0, 0, -1.0 / bi.getHeight(), 0, 1));
        if (filled != null) {
            // the area of the pixels not transparent, a rectangle for each run of them in a row
            GeneralPath pixels = new GeneralPath();
            for (int y = 0; y < bi.getHeight(); y++) {
                int start = -1;
                // x runs one past the last column so that a run touching the right edge is still
                // closed and added.
                for (int x = 0; x <= bi.getWidth(); x++) {
                    // Any pixel with nonzero alpha counts as painted.
                    boolean painted = x < bi.getWidth() && bi.getRGB(x, y) >>> 24 != 0;
                    if (painted && start < 0) {
                        start = x;
                    } else if (!painted && start >= 0) {
                        pixels.append(new Rectangle2D.Double(start, y, x - start, 1), false);
                        start = -1;
                    }
                }
            }
            filled.add(new Area(at.createTransformedShape(pixels)));
        } else {
            g.setClip(state.clip);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, state.fillAlpha));
            g.drawImage(bi, at, null);
        }
        // The bounds cover the whole image, transparent pixels included.
        return at.createTransformedShape(new Rectangle2D.Double(0, 0, bi.getWidth(), bi.getHeight())).getBounds2D();
    }

    /**
     * Draws the glyphs of a font for the codes of text, as the text render mode says.
     *
     * @param font the font
     * @param text the codes, one char each, as the font's decodeText gives them for rendering
     * @param matrix the transform from glyph space to user space at the start of the text
     * @param charSpacing the char spacing in units of the font size
     * @param wordSpacing the word spacing in units of the font size, added after code 32
     * @return the device bounds of the glyphs
     */
    public Rectangle2D drawString(PDFFont font, String text, AffineTransform matrix, float charSpacing, float wordSpacing) {
        List<PDFGlyph> glyphs = font.getGlyphs(new TextWrapper(text, false));
        AffineTransform at = new AffineTransform(state.xform);
        at.concatenate(matrix);
        GeneralPath outlines = new GeneralPath();
        double x = 0;
        // Stops at the shorter of the text and the glyph list.
        for (int i = 0; i < text.length() && i < glyphs.size(); i++) {
            PDFGlyph glyph = glyphs.get(i);
            if (glyph != null && glyph.getShape() != null) {
                AffineTransform glyphTransform = new AffineTransform(at);
                glyphTransform.translate(x, 0);
                outlines.append(glyphTransform.createTransformedShape(glyph.getShape()), false);
            }
            // A missing glyph advances only by the spacing. Word spacing is added only after code
            // 32, e.g. advance 0.5, char spacing 0.1 and word spacing 0.2 give 0.8 after a space.
            x += (glyph == null ? 0 : glyph.getAdvance().getX()) + charSpacing + (text.charAt(i) == ' ' ? wordSpacing : 0);
        }
        if ((state.textMode & TEXT_FILL) != 0) {
            draw(outlines, state.fillPaint, state.fillAlpha);
        }
        if ((state.textMode & TEXT_STROKE) != 0) {
            float width = (float) (state.stroke.getLineWidth() * scale(state.xform));
            // The outlines are already in device space, so only the line width is taken from the
            // state, kept at least one pixel; cap, join and dash are the defaults.
            draw(new BasicStroke(Math.max(1, width)).createStrokedShape(outlines), state.strokePaint, state.strokeAlpha);
        }
        // Clipping outlines are only collected here; they become part of the clip at the next
        // setTextMode call.
        if ((state.textMode & TEXT_CLIP) != 0 && textClip != null) {
            textClip.append(outlines, false);
        }
        return outlines.getBounds2D();
    }

    /** Records an element of the page; nothing happens without recording or for skipped drawing. */
    public void addToCurrentPage(DrawableElement element) {
        if (recording != null && !skipping) {
            recording.addDrawableElement(element);
        }
    }

    /** The font information of the recording list, null without recording. */
    public FontInfoCache.FontInfo getFontInfo(PDFFont font) {
        return recording == null ? null : recording.getFontInfo(font);
    }
}
