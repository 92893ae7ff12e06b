/*
 * Groups drawable elements under a bounding rectangle. A null list is replaced by a new empty
 * ArrayList; otherwise the given list is kept, so addElement and addAll also change the caller's
 * list. addAll skips elements the list already holds.
 */
package inet.elements;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PDFClip implements IPDFClip
{

    private final Rectangle2D bounds;
    private final List<DrawableElement> elements;

    public PDFClip(Rectangle2D bounds, List<DrawableElement> elements)
    {
        this.bounds = bounds;
        if (elements == null)
        {
            this.elements = new ArrayList<DrawableElement>();
        }
        else
        {
            this.elements = elements;
        }
    }

    @Override
    public Rectangle2D getBounds()
    {
        return bounds;
    }

    @Override
    public List<DrawableElement> getElements()
    {
        return elements;
    }

    @Override
    public void addElement(DrawableElement element)
    {
        elements.add(element);
    }

    @Override
    public int getElementCount()
    {
        return elements.size();
    }

    @Override
    public void addAll(Collection<? extends DrawableElement> newElements)
    {
        for (DrawableElement element : newElements)
        {
            if (!elements.contains(element))
            {
                addElement(element);
            }
        }
    }

    @Override
    public String toString ()
    {
        return "PFFClip@" + bounds;
    }
}
