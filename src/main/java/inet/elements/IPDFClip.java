package inet.elements;

import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.List;

/**
 * The elements drawn under one clip area of a page.
 */
public interface IPDFClip
{
    /**
     * The clip area, or null for elements drawn before any clip.
     */
    Rectangle2D getBounds();

    List<DrawableElement> getElements();

    void addElement(DrawableElement element);

    int getElementCount();

    /**
     * Each element is added; whether duplicates are skipped is up to the implementation.
     */
    void addAll(Collection<? extends DrawableElement> elements);
}
