package com.sun.pdfview;

import com.sun.pdfview.annotation.LinkAnnotation;
import com.sun.pdfview.annotation.PDFAnnotation;
import com.sun.pdfview.command.PDFClipCommand;
import com.sun.pdfview.command.PDFCmd;
import com.sun.pdfview.command.PDFXformCmd;
import com.sun.pdfview.font.ttf.FontGenerationListener;

import inet.FontInfoCache;
import inet.PDFDecrypter;
import inet.PDFObjectList;
import inet.elements.AnnotationElement;
import inet.elements.DrawableElement;
import inet.elements.controls.PDFControl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * One page: its size, rotation and drawing commands. The commands are filled in by a
 * {@link PDFParser}; rendering and the element list wait until the parse has finished.
 */
public class PDFPage {

    private static final Logger LOG = Logger.getLogger(PDFPage.class);

    private final int pageNumber;
    private final Rectangle2D bbox;
    private final int rotation;
    private final PDFFile file;
    private final boolean isCrystalReportExport;
    private final PDFDecrypter decrypter;
    private final PDFObject pageObject;
    private final FontInfoCache fontCache;
    /**
     * Appended by the parser thread and read by renderers, so every access goes through the page's
     * monitor.
     */
    private final List<PDFCmd> commands = new ArrayList<PDFCmd>();
    private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();
    /** The renderers running for getImage, by size and clip. */
    private final Map<String, PDFRenderer> renderers = new HashMap<String, PDFRenderer>();
    /**
     * Set once by finish and never cleared; waitForFinish waits on the page's monitor for it.
     */
    private boolean finished;
    private PDFObjectList objectList;
    /** The content and resources of a page of a file, parsed again for the element list. */
    private byte[] content;
    private Map<String, PDFObject> resources;
    /** The annotations of the page, read on the first call of getAnnots. */
    private volatile List<PDFAnnotation> annots;

    /**
     * A command list without a file, such as the default appearance of a form field.
     */
    public PDFPage(Rectangle2D bbox, int rotation) {
        // Page number 0 and no file, decrypter or page dictionary, so getAnnots gives an empty
        // list and getObjectList records these commands directly.
        this(0, bbox, rotation, null, false, null, null, null);
    }

    /**
     * @param pageNumber the 0-based index of the page
     * @param bbox the page box in user space
     * @param rotation the /Rotate value; normalised to 0, 90, 180 or 270
     */
    public PDFPage(int pageNumber, Rectangle2D bbox, int rotation, PDFFile file, boolean isCrystalReportExport,
            PDFDecrypter decrypter, PDFObject pageObject, FontInfoCache fontCache) {
        this.pageNumber = pageNumber;
        // A null box becomes an empty one, so the sizes and transforms never meet null.
        this.bbox = bbox != null ? bbox : new Rectangle2D.Float();
        // Java's remainder keeps the sign of the left side, hence the added 360: -90 gives 270,
        // 450 gives 90, and 100 rounds down to 90.
        this.rotation = ((rotation % 360) + 360) % 360 / 90 * 90;
        this.file = file;
        this.isCrystalReportExport = isCrystalReportExport;
        this.decrypter = decrypter;
        this.pageObject = pageObject;
        // Without a shared cache each page builds its own, with the same export flag.
        this.fontCache = fontCache != null ? fontCache : new FontInfoCache(isCrystalReportExport);
    }

    public int getPageIndex() {
        return pageNumber;
    }

    /** The width of the page as shown, i.e. with the rotation applied. */
    public float getWidth() {
        return (float) (rotation == 90 || rotation == 270 ? bbox.getHeight() : bbox.getWidth());
    }

    /** The height of the page as shown, i.e. with the rotation applied. */
    public float getHeight() {
        return (float) (rotation == 90 || rotation == 270 ? bbox.getWidth() : bbox.getHeight());
    }

    public int getRotation() {
        return rotation;
    }

    public Rectangle2D getBBox() {
        return bbox;
    }

    PDFDecrypter getDecrypter() {
        return decrypter;
    }

    /**
     * The transform that maps the clip (the page box when null) of user space onto an image of
     * width x height with y down and the page's rotation applied.
     */
    public AffineTransform getInitialTransform(float width, float height, Rectangle2D clip) {
        if (clip == null) {
            clip = bbox;
        }
        AffineTransform at;
        switch (rotation) {
        case 90:
            // Swaps the axes, so (x, y) goes to (y, x); with the scale below, user x then spans
            // the height of the image.
            at = new AffineTransform(0, 1, 1, 0, 0, 0);
            break;
        case 180:
            // Only x is mirrored and shifted by width, because turning a y-up page by 180 already
            // makes y point down.
            at = new AffineTransform(-1, 0, 0, 1, width, 0);
            break;
        case 270:
            at = new AffineTransform(0, -1, -1, 0, width, height);
            break;
        default:
            // Rotation 0 only flips y. With a 612 x 792 box and a 612 x 792 image, user point (0,
            // 792) lands at (0, 0).
            at = new AffineTransform(1, 0, 0, -1, 0, height);
        }
        // For 90 and 270 the user width runs along the image height, so the two factors swap.
        if (rotation == 90 || rotation == 270) {
            at.scale(height / clip.getWidth(), width / clip.getHeight());
        } else {
            at.scale(width / clip.getWidth(), height / clip.getHeight());
        }
        // This runs first on each point, so the clip's corner becomes the origin before the scale.
        at.translate(-clip.getX(), -clip.getY());
        return at;
    }

    /** Appends a command that concatenates at to the current transform. */
    public void addXform(AffineTransform at) {
        // Copied, so later changes to the caller's transform do not alter the command.
        addCommand(new PDFXformCmd(new AffineTransform(at)));
    }

    synchronized void addCommand(PDFCmd cmd) {
        commands.add(cmd);
    }

    synchronized List<PDFCmd> getCommands() {
        // A copy, so a renderer can walk the commands while the parser keeps appending.
        return new ArrayList<PDFCmd>(commands);
    }

    /**
     * Only pages of a file get content; getObjectList uses it to parse the page again.
     */
    void setContent(byte[] content, Map<String, PDFObject> resources) {
        this.content = content;
        this.resources = resources;
    }

    /** Marks the content parse as finished and tells the listeners. */
    void finish() {
        List<ChangeListener> toTell;
        synchronized (this) {
            finished = true;
            // Wakes every thread in waitForFinish, including the render threads of getImage.
            notifyAll();
            // The listeners are copied under the lock and told outside it. A listener can then add
            // or remove listeners without a ConcurrentModificationException, and it does not run
            // while holding the page's lock.
            toTell = new ArrayList<ChangeListener>(listeners);
        }
        for (ChangeListener l : toTell) {
            l.stateChanged(new ChangeEvent(this));
        }
    }

    /** Blocks until the content parse has finished. */
    synchronized void waitForFinish() {
        while (!finished) {
            try {
                wait();
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the method returns before the parse has
                // finished. The caller then goes on with the commands made so far.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * The annotations of the page's /Annots: all of them for type 0, only the
     * {@link LinkAnnotation}s for type 1. An annotation that cannot be read is logged and left
     * out.
     */
    public List<PDFAnnotation> getAnnots(int type) {
        List<PDFAnnotation> all = annots;
        // Two threads may both build the list here; either result is kept, and both hold the same
        // annotations.
        if (all == null) {
            all = new ArrayList<PDFAnnotation>();
            for (PDFObject annot : getAnnotObjects()) {
                try {
                    all.add(PDFAnnotation.createAnnotation(annot, file));
                } catch (IOException e) {
                    LOG.warn("Skipping an annotation of page " + (pageNumber + 1) + ": " + e.getMessage());
                }
            }
            annots = all;
        }
        // A new list on every call, so callers may change it without touching the cache.
        List<PDFAnnotation> result = new ArrayList<PDFAnnotation>();
        for (PDFAnnotation annot : all) {
            if (type == 0 || annot instanceof LinkAnnotation) {
                result.add(annot);
            }
        }
        return result;
    }

    /** The annotation dictionaries of the page's /Annots, none without a page dictionary. */
    private PDFObject[] getAnnotObjects() {
        try {
            PDFObject annotsObj = pageObject == null ? null : pageObject.getDictRef("Annots");
            // An absent /Annots, or one that is not an array, gives no annotations.
            if (annotsObj != null && annotsObj.getType() == PDFObject.ARRAY) {
                return annotsObj.getArray();
            }
        } catch (IOException e) {
            LOG.warn("Cannot read the annotations of page " + (pageNumber + 1) + ": " + e.getMessage());
        }
        return new PDFObject[0];
    }

    /**
     * Adds an element for each annotation of the page: the control of a widget whose field (the
     * annotation or its /Parent) has /FT, with its appearance rendered into the control's own
     * list, else an {@link AnnotationElement}. An annotation that fails is logged and skipped.
     */
    private void addAnnotationElements(PDFObjectList list, BufferedImage image) {
        PDFObject resourceDict = null;
        try {
            PDFObject acroForm = file == null ? null : file.getRoot().getDictRef("AcroForm");
            resourceDict = acroForm == null ? null : acroForm.getDictRef("DR");
        } catch (IOException e) {
            LOG.warn("Cannot read the form resources: " + e.getMessage());
        }
        for (PDFObject annot : getAnnotObjects()) {
            try {
                DrawableElement element = null;
                PDFObject subtype = annot.getDictRef("Subtype");
                if (subtype != null && "Widget".equals(subtype.getStringValue())) {
                    PDFObject parent = annot.getDictRef("Parent");
                    PDFObject fieldType = annot.getDictRef("FT");
                    // The field type is looked up on the widget, then only on its direct /Parent.
                    if (fieldType == null && parent != null) {
                        fieldType = parent.getDictRef("FT");
                    }
                    if (fieldType != null) {
                        PDFControl control = PDFControl.getControl(annot, parent, fieldType.getStringValue(),
                                resourceDict, file);
                        if (control != null) {
                            renderAppearance(control, image);
                            element = control;
                        }
                    }
                }
                if (element == null) {
                    element = new AnnotationElement(annot, this, decrypter, getFontGenerationListener());
                }
                list.addDrawableElement(element);
            } catch (Exception e) {
                LOG.warn("Skipping an annotation of page " + (pageNumber + 1) + ": " + e, e);
            }
        }
    }

    /**
     * Renders the appearance form of a control with recording into the control's object list.
     * The form's /BBox, transformed by its /Matrix, is fitted into the annotation's /Rect and
     * clipped to, so the elements are in page points with y down like those of the page.
     */
    private void renderAppearance(PDFControl control, BufferedImage image) throws IOException {
        PDFObject form = control.getForm();
        if (form == null) {
            return;
        }
        Rectangle2D.Float bbox = PDFFile.parseRect(form.getDictRef("BBox"));
        AffineTransform matrix = new AffineTransform();
        PDFObject matrixObj = form.getDictRef("Matrix");
        if (matrixObj != null) {
            float[] m = new float[6];
            for (int i = 0; i < m.length; i++) {
                m[i] = matrixObj.getAt(i).getFloatValue();
            }
            matrix = new AffineTransform(m);
        }
        Rectangle2D formBounds = matrix.createTransformedShape(bbox).getBounds2D();
        // An empty form box would divide by a zero width or height in the scale below.
        if (formBounds.isEmpty()) {
            return;
        }
        Rectangle2D rect = PDFFile.parseRect(control.getAnnot().getDictRef("Rect"));
        AffineTransform at = getInitialTransform(getWidth(), getHeight(), null);
        // Read bottom to top, a point goes through /Matrix, is moved to the origin of the form
        // bounds, is scaled to the /Rect size, is moved to the /Rect corner, and is then mapped by
        // the page transform. For example, a 100 x 20 box in a 200 x 40 rect scales by 2 both
        // ways.
        at.translate(rect.getX(), rect.getY());
        at.scale(rect.getWidth() / formBounds.getWidth(), rect.getHeight() / formBounds.getHeight());
        at.translate(-formBounds.getX(), -formBounds.getY());
        at.concatenate(matrix);
        // Rotation 0 and no file, because the page's rotation is already in at. The clip goes
        // first so the appearance is cut to /BBox in form space.
        PDFPage formPage = new PDFPage(pageNumber, bbox, 0, null, isCrystalReportExport, decrypter, null, null);
        formPage.addCommand(new PDFClipCommand(bbox));
        PDFObject res = form.getDictRef("Resources");
        new PDFParser(formPage, form.getStream(), res == null ? null : res.getDictionary(), getFontGenerationListener()).go(true);
        // Records into the control's own list, not the page list.
        new PDFRenderer(formPage, image.createGraphics(), at, control.getObjectList()).run(null, image);
    }

    private FontGenerationListener getFontGenerationListener() {
        return file == null ? null : file.getFontGenerationListener();
    }

    private static String key(int width, int height, Rectangle2D clip) {
        // The clip's text tells different clips of the same size apart.
        return width + "x" + height + (clip == null ? "" : clip.toString());
    }

    /**
     * Returns a white image of width x height at once and renders the page into it on a
     * background thread, telling observer of the progress.
     */
    public Image getImage(final int width, final int height, Rectangle2D clip, final ImageObserver observer) {
        // BufferedImage rejects a zero size, so the image is at least 1 x 1.
        final BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // TYPE_INT_RGB starts black; white stands as the page background until the render paints
        // over it.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        final PDFRenderer renderer = new PDFRenderer(this, g, getInitialTransform(width, height, clip), null);
        final String key = key(width, height, clip);
        synchronized (renderers) {
            // A second call with the same arguments replaces the entry. The older renderer keeps
            // running, but stop then reaches only the newer one.
            renderers.put(key, renderer);
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                waitForFinish();
                renderer.run(observer, image);
                synchronized (renderers) {
                    // Removes only its own entry, so a finished older render does not drop a newer
                    // renderer with the same key.
                    if (renderers.get(key) == renderer) {
                        renderers.remove(key);
                    }
                }
            }
        }, "render page " + (pageNumber + 1));
        // A daemon thread, so a pending render does not keep the VM alive.
        thread.setDaemon(true);
        thread.start();
        return image;
    }

    /** Stops the rendering started with these arguments. */
    public void stop(int width, int height, Rectangle2D clip) {
        synchronized (renderers) {
            PDFRenderer renderer = renderers.remove(key(width, height, clip));
            if (renderer != null) {
                renderer.stop();
            }
        }
    }

    public synchronized void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    public synchronized void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    /**
     * The elements of the page: the page rendered once at its own size (scale 1, y down) with
     * recording on, then its annotations. The content of a file's page is parsed again for this,
     * so the recording runs commands no rendering has run. The same list is returned on later
     * calls.
     */
    public synchronized PDFObjectList getObjectList() {
        if (objectList == null) {
            // wait releases the monitor, so finish can run while this method holds the page's
            // lock. Other callers block until the list is built.
            waitForFinish();
            PDFObjectList list = new PDFObjectList(isCrystalReportExport, pageNumber, fontCache);
            // Rounded up so no part of the page falls off the image; the transform keeps scale 1.
            int width = (int) Math.ceil(getWidth());
            int height = (int) Math.ceil(getHeight());
            BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
            PDFPage recorded = this;
            if (content != null) {
                // A fresh page without file or dictionary, so the recorded commands do not mix
                // with the rendered ones.
                recorded = new PDFPage(pageNumber, bbox, rotation, null, isCrystalReportExport, decrypter, null, fontCache);
                new PDFParser(recorded, content, resources, getFontGenerationListener()).go(true);
            }
            new PDFRenderer(recorded, image.createGraphics(), getInitialTransform(getWidth(), getHeight(), null), list)
                    .run(null, image);
            // Annotations are added after the page content, so they come later in the list.
            addAnnotationElements(list, image);
            objectList = list;
        }
        return objectList;
    }

    @Override
    public String toString() {
        return "Page " + (pageNumber + 1) + " " + bbox;
    }
}
