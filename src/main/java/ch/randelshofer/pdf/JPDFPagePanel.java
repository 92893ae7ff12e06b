package ch.randelshofer.pdf;

import ch.randelshofer.pdf.plaf.PDFLookAndFeel;

import com.sun.pdfview.PDFPage;
import com.sun.pdfview.action.GoToAction;
import com.sun.pdfview.action.PDFAction;
import com.sun.pdfview.action.UriAction;
import com.sun.pdfview.annotation.LinkAnnotation;
import com.sun.pdfview.annotation.PDFAnnotation;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.monte.media.image.SubpixAA;

/**
 * A component that renders a PDF page into its bounds.
 * <p>
 * When the component is rendered, it scales the PDF page to
 * fit into its current bounds, keeping the aspect ratio of the page.
 * <p>
 * Call method {@code setPage} to specify the page that shall be rendered in
 * this component.
 * <p>
 * To free up resources of the previously shown page call the
 * method {@code stopRendering} to stop any rendering that is
 * presently in progress, and mark the page as no longer needing
 *  to be drawn.
 * */
public class JPDFPagePanel extends JPanel implements Scrollable {

    private static final long serialVersionUID = 1L;
    /**
     * This constant is used for JavaBeans PropertyChangeEvents
     * for the {@code preferredZoomFactor} property. 
     */
    public final static String PREFERRED_ZOOM_FACTOR_PROPERTY = "preferredZoomFactor";
    /**
     * This constant is used for JavaBeans PropertyChangeEvents
     * for the {@code zoomFactor} property. 
     */
    public final static String ZOOM_FACTOR_PROPERTY = "zoomFactor";
    /**
     * This constant is used for JavaBeans PropertyChangeEvents
     * for the {@code page} property. 
     */
    public final static String PAGE_PROPERTY = "page";
    /**
     * The area of the page in view coordinates.
     * If rendering image is non null, then it must be able to cover
     * this area.
     */
    private Rectangle renderedViewRect;
    /**
     * Contains the intersection of renderedViewRect with the visible port
     * view. This the area of the screen that needs to be repainted.
     */
    private Rectangle renderedRect;
    /**
     * This floating point rectangle describes the clipping area that
     * is handed to PDFPage.getImage().
     */
    private Rectangle2D.Float renderedClip;
    /**
     * This buffered image holds the rendered area {@code renderedRect}
     * of the page.
     */
    private BufferedImage renderedImage;
    /**
     * The PDF page that is shown.
     */
    private PDFPage page;
    private double preferredZoomFactor = 1.0;
    /**
     * This is the zoom factor of the rendered component.
     * It is the factor that we have applied to make the page fit
     * into the bounds of the component.
     * 
     * This zoom factor is used for mapping (x,y) coordinates into the
     * bounds of the page. 
     */
    private double zoomFactor = 1.0;
    private Flag renderingDone = new Flag();
    private boolean isSubpixAAOn = false;
    
    // This is used to support software rendered text anti aliasing
    private int superX = 3, superY = 1;
    private Object aaMethod;
    private SubpixAA subpixAAEngine;
    private boolean isSubpixAAEnabled = false;
    private PageChangeListener pageChangeListener;
    private OpenURIListener uriListener;
    private EventHandler eventHandler;
    
    private Border pageBorder;
    
    // Methods implementing the Scrollable interface
    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }
    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 10;
    }
    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A block scroll moves by one full visible extent.
        if (orientation == SwingConstants.VERTICAL) {
            return visibleRect.height;
        } else {
            return visibleRect.width;
        }
    }
    @Override
    public boolean getScrollableTracksViewportWidth() {
        // The panel keeps its preferred size, so a scroll pane scrolls it instead of squeezing it.
        return false;
    }
    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    /**
     * A private event handler for all events because a public event handler
     * would mess up the readability of the public API.
     */
    private class EventHandler implements MouseListener, MouseMotionListener, ImageObserver, ChangeListener {

        @Override
        public void mouseClicked(MouseEvent e) {
            // getLinkAt dereferences page, so clicks and moves are ignored without one.
            if (page == null) return;
            
            LinkAnnotation clickedLink = getLinkAt(e.getPoint());
            if (clickedLink != null) {
                PDFAction action = clickedLink.getAction();
                if (action instanceof GoToAction) {
                    if (pageChangeListener != null) {
                        pageChangeListener.gotoPage(((GoToAction) action).getDestination());
                    }
                } else if (action instanceof UriAction) {
                    if (uriListener != null) {
                        try {
                            // Control or Alt asks the listener to open the URI in a new target,
                            // "_blank". Otherwise "_self" is used.
                            uriListener.openURI(new URI(((UriAction) action).getUri()), (e.isControlDown() || e.isAltDown()) ? "_blank" : "_self");
                        } catch (URISyntaxException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        public void mousePressed(MouseEvent e) {
            // Taking focus on press lets keyboard handling reach this panel.
            requestFocus();
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mouseDragged(MouseEvent e) {
        }

        public void mouseMoved(MouseEvent e) {
            if (page == null) return;
            
            LinkAnnotation hoverLink = getLinkAt(e.getPoint());
            setCursor((hoverLink == null) ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
            if (((infoflags & (ImageObserver.SOMEBITS | ImageObserver.ALLBITS)) != 0)) {
                if (isSubpixAAOn) {
                    // With subpixel AA the image is superX by superY times larger than the view,
                    // so the update region is divided back into view pixels before offsetting by
                    // renderedRect.
                    repaint(x / superX + renderedRect.x,
                            y / superY + renderedRect.y,
                            width / superX, height / superY);
                } else {
                    repaint(x + renderedRect.x, y + renderedRect.y, width, height);
                }
            }
            // Returning false tells the image producer that no more updates are wanted. The flag
            // is set on completion, error or abort, so waitForCurrentPage returns in every case.
            if (((infoflags & (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) != 0)) {
                renderingDone.set();
                return false;
            } else {
                return true;
            }
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            // redraw the component
            repaint();
        }
    }

    /** Creates a new instance. */
    public JPDFPagePanel() {
        // The panel must be focusable for requestFocus in mousePressed to have an effect.
        setFocusable(true);
        eventHandler = new EventHandler();
        addMouseListener(eventHandler);
        addMouseMotionListener(eventHandler);

        PDFLookAndFeel plaf = PDFLookAndFeel.getInstance();
        setBorder(plaf.getBorder("PagePanel.border"));
        pageBorder = plaf.getBorder("Page.border");
    }

    /** 
     * This method stops any rendering that is presently in progress, and
     * marks the page as no longer needing to be drawn.
     * <p>
     * This method does NOT clear the page property.
     */
    protected void stopRendering() {
        // Stopping only applies when an image was requested. The same size and clip are handed
        // back to the page, so it can identify the rendering to stop; with subpixel AA the image
        // was requested superX by superY times larger.
        if (page != null && renderedImage != null) {
            page.stop(renderedRect.width * (isSubpixAAOn ? superX : 1),
                    renderedRect.height * (isSubpixAAOn ? superY : 1), renderedClip);
            renderedImage = null;
            // Setting the flag releases any thread blocked in waitForCurrentPage.
            renderingDone.set();
        }
    }

    /**
     * Sets the page to be shown in this component.
     * <p>
     * When the page is already rendering, rendering is aborted
     * by calling method {@link #stopRendering}.
     */
    public void setPage(PDFPage newValue) {
        // The change listener is detached from the old page first, so its changes no longer
        // repaint this panel.
        if (page != null) {
            page.removeChangeListener(eventHandler);
        }

        PDFPage oldValue = page;
        
        stopRendering();

        page = newValue;

        if (page != null) {
            page.addChangeListener(eventHandler);
        }

        firePropertyChange(PAGE_PROPERTY, oldValue, newValue);
        updatePreferredSize();
        revalidate();
        repaint();

        // The cursor update is deferred until after revalidation, so the link lookup sees the new
        // page. This matters when the mouse is resting over the panel.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                Point p = getMousePosition();
                // Without a page there is no link to look up.
                if (p != null && page != null) {
                    LinkAnnotation hoverLink = getLinkAt(p);
                    setCursor((hoverLink == null) ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
            }
        });
    }

    public PDFPage getPage() {
        return page;
    }

    /** Sets whether subpixel anti-aliasing is enabled.
     * 
     * @param newValue A value of true will enable Subpixel anti-aliased font.
     */
    public void setSubpixAAEnabled(boolean newValue) {
        if (newValue != isSubpixAAEnabled) {
            isSubpixAAEnabled = newValue;
            // The cached image was rendered for the previous AA mode, so its rendering is stopped
            // and it is dropped, and the next paint renders again.
            if (renderedImage != null) {
                renderedImage.flush();
                stopRendering();
            }
            repaint();
        }
    }
    /** Returns whether subpixel anti-aliasing is enabled. */
    public boolean isSubpixAAEnabled() {
        return isSubpixAAEnabled;
    }

    private void setupRendering(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
    }

    /** Paints the image on the screen. If the image has not been rendered yet,
     * the method creates a rendered image and renders the page into it.
     */
    @Override
    public void paintComponent(Graphics graphics) {
        if (page == null) {
            return;
        }

        Graphics2D g = (Graphics2D) graphics;
        setupRendering(g);

        Dimension size = getSize();
        Insets insets = getInsets();
        // An all-zero fallback keeps the size arithmetic below valid.
        if (insets == null) {
            insets = new Insets(0, 0, 0, 0);
        }

        // The background and border are painted at the page rectangle from the previous render,
        // before the zoom is recomputed.
        if (renderedViewRect != null) {
            // Fill background
            g.setColor(Color.WHITE);
            g.fill(renderedViewRect);
            
            // Paint border
            Insets borderInsets = pageBorder.getBorderInsets(this);
            pageBorder.paintBorder(this, g,
                    renderedViewRect.x - borderInsets.left,
                    renderedViewRect.y - borderInsets.top,
                    renderedViewRect.width + borderInsets.left + borderInsets.right,
                    renderedViewRect.height + borderInsets.top + borderInsets.bottom);
        }

        // Compute the zoom factor at which we have to render the page,
        // in order to make it fit into the bounds of the component.
        double oldValue = zoomFactor;
        // The smaller of the two ratios keeps the aspect ratio. For example, a 612x792 page in a
        // 306x500 content area gives min(0.5, 0.631) = 0.5.
        zoomFactor = Math.min((size.width - insets.left - insets.right) / page.getWidth(),
                (size.height - insets.top - insets.bottom) / page.getHeight());
        // This fires on every paint but only notifies listeners when the value changed.
        firePropertyChange(JPDFPagePanel.ZOOM_FACTOR_PROPERTY, oldValue, zoomFactor);

        // Compute the page rectangle, centered inside the insets of the component.
        Rectangle pageRect = new Rectangle(
                insets.left + (size.width - insets.left - insets.right - (int) (page.getWidth() * zoomFactor)) / 2,
                insets.top + (size.height - insets.top - insets.bottom - (int) (page.getHeight() * zoomFactor)) / 2,
                (int) (page.getWidth() * zoomFactor),
                (int) (page.getHeight() * zoomFactor));


        // If the bounds of the component have changed and we have already
        // rendered the page, the renderedImage field will have a non-null value.
        // If the visible area of the component is still covered by the
        // renderedImage field, then we can reuse the image.
        if (renderedImage != null) {
            // First, draw the image
            if (isSubpixAAOn) {
                if (subpixAAEngine == null) {
                    subpixAAEngine = new SubpixAA();
                }
                // The SubpixAA engine is created lazily on the first subpixel paint and reused
                // afterwards.
                subpixAAEngine.drawAA(g, renderedImage, renderedRect.x, renderedRect.y, renderedRect.width, renderedRect.height,
                        aaMethod, eventHandler);
            } else {
                g.drawImage(renderedImage, renderedRect.x, renderedRect.y, eventHandler);
            }
            
            // Check if we need to recompute the image
            Rectangle visibleArea = new Rectangle(renderedViewRect);
            // Inside a viewport, only the visible part of the page must be covered by the image.
            if (getParent() instanceof JViewport) {
                JViewport viewport = (JViewport) getParent();
                Rectangle.intersect(viewport.getViewRect(), visibleArea, visibleArea);
            }

            // Re-render when the rendered part no longer covers the visible part of the page, or
            // when the page moved or changed size within the component (for example, after a
            // resize changed zoomFactor).
            if (!renderedRect.contains(visibleArea) || !renderedViewRect.equals(pageRect)) {
                stopRendering();
            }
        }
        
        if (renderedImage == null) {
            if (page != null) {
                aaMethod = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
                
                // Get the desktop aa settings used to paint text.
                Map<RenderingHints.Key, Object> map = (Map<RenderingHints.Key, Object>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
                // This replaces the value read from the Graphics on the line above. The desktop
                // font hints decide the text AA method, and null is used when the toolkit provides
                // none.
                aaMethod = (map == null) ? null : map.get(RenderingHints.KEY_TEXT_ANTIALIASING);
                
                // Subpixel AA is used only when it is enabled and the desktop does not turn text
                // AA off. It is recomputed on every fresh render.
                isSubpixAAOn = isSubpixAAEnabled &&
                        aaMethod != RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;

                // The size of the source area that SubpixAA needs for one view pixel. It scales
                // the image requested from the page and the repaint regions in imageUpdate.
                superX = SubpixAA.getSourceDimension(1, 1, aaMethod).width;
                superY = SubpixAA.getSourceDimension(1, 1, aaMethod).height;

                // Reset flag
                renderingDone.clear();

                // Prepare rendering rectangle
                renderedViewRect = pageRect;
                renderedRect = new Rectangle(renderedViewRect);

                // Clip painting area against the screen bounds, because an image
                // can't be larger than the current screen size.
                Rectangle screenBounds = getGraphicsConfiguration().getBounds();
                // Only pages larger than the screen are clipped to the viewport's view rect.
                // Smaller pages are rendered whole, so scrolling can reuse the image.
                if ((screenBounds.width < renderedRect.width ||
                        screenBounds.height < renderedRect.height) &&
                        getParent() instanceof JViewport) {

                    JViewport viewport = (JViewport) getParent();
                    Rectangle.intersect(viewport.getViewRect(), renderedRect, renderedRect);
                } 
                // The clip is expressed in page units: view offsets relative to the page
                // rectangle, divided by zoomFactor. For example, at zoom 2, a renderedRect 100 px
                // right of renderedViewRect gives a clip x of 50.
                renderedClip = new Rectangle2D.Float(
                        (float) ((renderedRect.x - renderedViewRect.x) / zoomFactor),
                        (float) ((renderedRect.y - renderedViewRect.y) / zoomFactor),
                        (float) (Math.min(renderedRect.width, renderedViewRect.width) / zoomFactor),
                        (float) (Math.min(renderedRect.height, renderedViewRect.height) / zoomFactor));
                int rotation = page.getRotation();
                if (rotation == 90 || rotation == 270) {
                    // For pages rotated by a quarter turn, the clip's x/y and width/height are
                    // swapped to match the unrotated page space.
                    renderedClip = new Rectangle2D.Float(renderedClip.y, renderedClip.x, renderedClip.height, renderedClip.width);
                }
                Rectangle2D bbox = page.getBBox();
                // We need to flip 'origin' of clip because the origin of PDF is
                // at its bottom left corner. At 90 the view runs along both PDF axes, at 180
                // against x only, at 270 against both.
                if (rotation == 180 || rotation == 270) {
                    renderedClip.x = (float) bbox.getWidth() - renderedClip.x - renderedClip.width;
                }
                if (rotation != 90 && rotation != 180) {
                    renderedClip.y = (float) bbox.getHeight() - renderedClip.y - renderedClip.height;
                }
                // Add the BBox 'origin' to the clip rectangle
                // The clip is shifted by the BBox origin because page coordinates need not start
                // at 0,0.
                renderedClip.x += bbox.getX();
                renderedClip.y += bbox.getY();

                // Render the page in the background and paint the result when it becomes available
                if (isSubpixAAOn) {
                    // The requested image is superX by superY times the view size. SubpixAA.drawAA
                    // reduces it back to renderedRect.
                    renderedImage = (BufferedImage) page.getImage(
                            renderedRect.width * superX, renderedRect.height * superY,
                            renderedClip, eventHandler);
                } else {
                    renderedImage = (BufferedImage) page.getImage(
                            renderedRect.width, renderedRect.height,
                            renderedClip, eventHandler);
                }
                // This schedules another paint so that the image just requested is drawn once
                // pixels arrive.
                repaint();
            }
        }
    }

    public double getPreferredZoomFactor() {
        return preferredZoomFactor;
    }

    /** Sets the preferred zoom factor of this component.
     * <p>
     * Note that the component might render the page at a lower zoom factor,
     * if the page, when rendered at the preferred zoom factor would not fit
     * into the bounds of the component.
     * <p>
     * You need to enclose the component in a JScrollPane, 
     * if you want to display a page
     * at its preferred zoom factor, when the width or height of the page exceeds
     * the width or height of the screen.
     */
    public void setPreferredZoomFactor(double newValue) {
        if (newValue != preferredZoomFactor) {
            // A new zoom changes the preferred size, so the current rendering is abandoned.
            stopRendering();

            double oldValue = preferredZoomFactor;
            preferredZoomFactor = newValue;
            firePropertyChange(PREFERRED_ZOOM_FACTOR_PROPERTY, oldValue, newValue);
            updatePreferredSize();
            revalidate();
        }
    }

    /** Gets the effective zoom factor at which the page is rendered.
     * <p>
     * This zoom factor is the factor at which the page fits into the
     * bounds of the component.
     */
    public double getZoomFactor() {
        return zoomFactor;
    }

    /**
     * Waits until the current page has been rendered.
     */
    public void waitForCurrentPage() {
        // This blocks until the flag is set by completion, error, abort or stopRendering. It
        // should not be called on the event thread while rendering depends on it.
        renderingDone.waitForFlag();
    }

    public Rectangle getViewRect() {
        return renderedRect;
    }

    public Rectangle2D.Float getClipRect() {
        return renderedClip;
    }

    public void updatePreferredSize() {
        Insets insets = getInsets();
        Dimension preferredSize = new Dimension(insets.left + insets.right, insets.top + insets.bottom);
        if (page != null) {
            // Math.ceil keeps the preferred size from cutting off a fractional pixel of the page.
            preferredSize.width += (int) Math.ceil(page.getWidth() * preferredZoomFactor);
            preferredSize.height += (int) Math.ceil(page.getHeight() * preferredZoomFactor);
        }
        setPreferredSize(preferredSize);
    }

    /**
     * Transforms a point inside the displayed page into the coordinate space of
     * the represented page.
     */
    public Point2D.Float viewToPage(Point p) {

        // PDF y grows upward, so the default case flips y against the page height. For example, at
        // zoom 2 with renderedViewRect.y = 10, view y 30 maps to 792 - 10 = 782 on a 792-high
        // page box starting at 0,0; the box origin is added as the rendering does. The rotated
        // cases swap axes or mirror them.
        Rectangle2D bbox = page.getBBox();
        switch (page.getRotation()) {
            case 90:
                return new Point2D.Float(
                        (float) bbox.getX() + (float) ((p.y - renderedViewRect.y) / zoomFactor),
                        (float) bbox.getY() + (float) ((p.x - renderedViewRect.x) / zoomFactor));
            case 180:
                return new Point2D.Float(
                        (float) bbox.getX() + page.getWidth() - (float) ((p.x - renderedViewRect.x) / zoomFactor),
                        (float) bbox.getY() + (float) ((p.y - renderedViewRect.y) / zoomFactor));
            case 270:
                return new Point2D.Float(
                        (float) bbox.getX() + page.getHeight() - (float) ((p.y - renderedViewRect.y) / zoomFactor),
                        (float) bbox.getY() + page.getWidth() - (float) ((p.x - renderedViewRect.x) / zoomFactor));
            default:
                return new Point2D.Float(
                        (float) bbox.getX() + (float) ((p.x - renderedViewRect.x) / zoomFactor),
                        (float) bbox.getY() + page.getHeight() - (float) ((p.y - renderedViewRect.y) / zoomFactor));
        }
    }

    /**
     * Transforms a point in the coordinate space of the represented page
     * into the coordinate space of this component.
     */
    public Point pageToView(Point2D.Float p) {
        // This is the inverse of viewToPage for the same rotation. It depends on renderedViewRect
        // and zoomFactor from the last paint. The box origin is taken off first.
        p = new Point2D.Float(p.x - (float) page.getBBox().getX(), p.y - (float) page.getBBox().getY());
        switch (page.getRotation()) {
            case 90:
                return new Point((int) (p.y * zoomFactor + renderedViewRect.x), (int) (p.x * zoomFactor + renderedViewRect.y));
            case 180:
                return new Point((int) ((page.getWidth() - p.x) * zoomFactor + renderedViewRect.x), (int) (p.y * zoomFactor + renderedViewRect.y));
            case 270:
                return new Point((int) ((page.getWidth() - p.y) * zoomFactor + renderedViewRect.x), (int) ((page.getHeight() - p.x) * zoomFactor + renderedViewRect.y));
            default:
                return new Point((int) (p.x * zoomFactor + renderedViewRect.x), (int) ((page.getHeight() - p.y) * zoomFactor + renderedViewRect.y));
        }
    }

    /** Gets the hyperlink at the specified device point.
     *
     * @return The hyperlink; null if no hyperlink exists at the position.
     */
    public LinkAnnotation getLinkAt(Point point) {
        Point2D.Float p = viewToPage(point);
        List<PDFAnnotation> links = page.getAnnots(1);
        LinkAnnotation linkAtPoint = null;
        if (links != null) {
            for (PDFAnnotation annotation : links) {
                if (annotation.getRect().contains(p)) {
                    // Only the first annotation containing the point is considered. The loop
                    // breaks even when that annotation yields null.
                    if ((uriListener == null) && !(annotation instanceof LinkAnnotation)) {
                        linkAtPoint = null;
                    } else {
                        linkAtPoint = (LinkAnnotation) annotation;
                    }
                    break;
                }
            }
        }
        return linkAtPoint;
    }

    /** Adds a PageChangeListener to this component.
     * This listener is notified, when the user clicks on a hyperlink to another
     * page.
     */
    public void addPageChangeListener(PageChangeListener pl) {
        // Only one listener is held. Adding another one replaces it.
        pageChangeListener = pl;
    }

    /** Removes a PageChangeListener from this component. */
    public void removePageChangeListener(PageChangeListener pl) {
        // This clears the listener whatever argument is passed.
        pageChangeListener = null;
    }

    /** Adds a OpenURIListener to this component.
     * This listener is notified, when the user clicks on a hyperlink to
     * a URI.
     */
    public void addOpenURIListener(OpenURIListener listener) {
        // Only one URI listener is held. Adding another one replaces it.
        uriListener = listener;
    }

    /** Removes a OpenURIListener from this component. */
    public void removeOpenURIListener(OpenURIListener listener) {
        // This clears the URI listener whatever argument is passed.
        uriListener = null;
    }

    /** Scrolls the PDF page rectangle to visibility. */
    public void scrollPageRectToVisible(Rectangle2D.Float r) {

        Point p1 = pageToView(new Point2D.Float((float) r.getX(), (float) r.getY()));
        Point p2 = pageToView(new Point2D.Float((float) (r.getX() + r.getWidth()), (float) (r.getY() + r.getHeight())));
        // The +1 makes the rectangle include both corner pixels.
        scrollRectToVisible(new Rectangle(p1.x, p1.y, p2.x - p1.x + 1, p2.y - p1.y + 1));
    }
}
