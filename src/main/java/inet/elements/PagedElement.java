/*
 * A read-only view of a page element: its page index, bounds, type and label.
 */
package inet.elements;

import java.awt.geom.Rectangle2D;

public interface PagedElement{
	//get the page index
	public int getPageIndex();
	
	public Rectangle2D getBounds();
	
	public ElementType getType();
	
	public String getLabel();
}
