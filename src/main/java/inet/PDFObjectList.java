package inet;

import com.sun.pdfview.font.PDFFont;

import inet.elements.AnnotationElement;
import inet.elements.DrawableElement;
import inet.elements.ElementType;
import inet.elements.IPDFClip;
import inet.elements.ImagePDF;
import inet.elements.PDFClip;
import inet.elements.PDFShape;
import inet.elements.PDFText;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * All information contained on one page of the PDF
 * 
 */
public class PDFObjectList implements Serializable {

	static final long serialVersionUID = 662323490023L;

    /**
     * Set once at construction; readObjectList takes it from the stream, and every added element
     * is stamped with this page number.
     */
    private boolean isCrystalReportExport;
    private int pageNumber;

    private ArrayList<DrawableElement> list = new ArrayList<DrawableElement>();
    private List<IPDFClip> clips;

	private final FontInfoCache fontCache;
    /**
     * The cache is shared, not copied, so font info looked up through this list is the same as the
     * caller's cache.
     */
    public PDFObjectList(boolean isCrystalReportExport, int pageNumber, FontInfoCache fontCache) {
        this.isCrystalReportExport = isCrystalReportExport;
        this.pageNumber = pageNumber;
		this.fontCache = fontCache;
    }
    
    public FontInfoCache.FontInfo getFontInfo(PDFFont font) {
    	return fontCache.getFontInfo(font);
    }

    public List<DrawableElement> getList() {
        return list;
    }
    
    /**
     * An ArrayList argument is kept as it is, not copied, so later changes the caller makes to it
     * show up here. Any other List is copied. The clip cache is always dropped.
     */
    public void replaceElements(List<DrawableElement> other) {
    	if (other == this.list)
    		return;
    	if (other instanceof ArrayList) {
    		this.list = (ArrayList<DrawableElement>)other;
    	} 
    	else 
    	{
    		this.list = new ArrayList<DrawableElement>(other.size());
    		this.list.addAll(other);
    	}
    	clips = null;
    }

    public int getElementCount() {
        return this.list.size();
    }

    /** elements that are at least partially visible i.e. not under the 
     *  clip shapes
     */
    public ArrayList<DrawableElement> getListOfVisibleElements() {
    	ArrayList<DrawableElement> clipElements = new ArrayList<DrawableElement>();
    	// List returned by getClips is already clipped
    	for( IPDFClip clip : getClips() ) {
    		clipElements.addAll(clip.getElements());
    	}
        return clipElements;
    }

    public void addDrawableElement(DrawableElement element) {
        if ( element != null ) {
            // Each element takes this list's page index as it is added. Null elements are ignored.
            element.setPageIndex(this.pageNumber);
            // Adding an element does not reset the cached clips; call resetClips if getClips was
            // already used.
            this.list.add(element);
        }
    }

    // use this method for debugging
    public void printElements() {
        Logger.getRootLogger().debug("print " + this.list.size() + " elements on page: " + (this.pageNumber+1));

        for(int i=0; i<list.size(); i++) {
            DrawableElement element = list.get(i);

            Logger.getRootLogger().debug("------------------------------");
            Logger.getRootLogger().debug("element: " + i);

            element.printProperties();
        }
    }

    public boolean isCrystalReportExport() {
        return this.isCrystalReportExport;
    }

    /** returns the list of elements organized into clips.
     * Does not return clip shapes themselves just the content from under the clip. */
    public List<IPDFClip> getClips() {
        // Clips are built lazily and cached until resetClips, replaceElements or clear sets them
        // back to null.
        if ( clips == null ) {
            clips = generateList();
        }

        return clips;
    }
    
    /** 'Resets' the 'dirty' elements so the next getClips call will create new clippings.
     *  Use this after changing bounds of some elements. */
    public void resetClips() {
    	clips = null;
    }

    public int getPageNumber() {
        return pageNumber;
    }

	public FontInfoCache getFontCache() {
		return fontCache;
	}

    /** ClipWrapper is helper class for creating list of clips
     *  It handles removal of duplicated elements */
    private class ClipWrapper {
        private Rectangle2D outline;
        private List<DrawableElement> content = new ArrayList<DrawableElement>();
        /**
         * Keyed by the integer bounding rectangle, so elements whose bounds round to the same box
         * collide. Only the last one added per key is remembered.
         */
        private Map<Rectangle, DrawableElement> checkMap = new HashMap<Rectangle, DrawableElement>();
        public ClipWrapper(Rectangle2D outline) {
            this.outline = outline;
        }
        
        /** adds given element to the content of the clip (unless there's similar element already there) */
        public void add(DrawableElement element) {
	        // skip elements that lie exactly on top of an equal element already added
	        Rectangle2D elemBounds = element.getBounds();
	        // Rounding to an int Rectangle groups near-identical bounds. The exact Rectangle2D
	        // check below then confirms a true duplicate.
	        Rectangle intBounds = elemBounds.getBounds();
	        DrawableElement knownElement = checkMap.get(intBounds);
	        // An element is dropped only if the remembered element has the same integer box,
	        // compares equal and has exactly equal bounds.
	        if (knownElement == null || !knownElement.compare(element, false) || !elemBounds.equals(knownElement.getBounds())) {
	            content.add(element);
	            checkMap.put(intBounds, element);
	            
	            // Update text clip to PDFText
	            if (element instanceof PDFText)
	            	((PDFText)element).setClip(outline);
	        }
        }

        public IPDFClip getClip() {
            // Wrappers that collected nothing give null, so empty clips never reach the result
            // list.
            if ( content.size() > 0 ) 
                return new PDFClip(outline, content);
            else 
                return null;
        }
    }

    /** Creates list of clips from the elements inside this object list */ 
    private synchronized List<IPDFClip> generateList() {

        // Checked again inside the synchronized method, because getClips tests clips without the
        // lock.
        if ( clips != null ) {
            return clips;
        }

        // Default wrapper for elements that come before any clip shape
        Map<Rectangle, ClipWrapper> map = new LinkedHashMap<Rectangle, ClipWrapper>();
        ClipWrapper wrapper = new ClipWrapper(null);
        // The null key holds content that comes before any clip shape. A clip shape with null
        // bounds also maps to this key and reuses the same wrapper.
        map.put(null, wrapper);
        
        for (DrawableElement elem : list) {
            // Clip shapes only switch the current wrapper. They are never added as content
            // themselves.
            if (elem instanceof PDFShape && ((PDFShape) elem).getIsClip())
            {
            	Rectangle elemRect = elem.getBounds() != null ? elem.getBounds().getBounds() : null;
                // There seems not to be removed duplicate shapes in the list (as there are for content elements)
                ClipWrapper existingWrapper = map.get(elemRect); 
                if (existingWrapper == null) {
                	map.put(elemRect, (wrapper = new ClipWrapper(elem.getBounds())));
                }
                else {
                    // A clip with the same bounds already exists: its wrapper is reused for the following elements
                    if (existingWrapper.content.size() == 0) {
                    	// Still empty: move it to the end of the map so it keeps the order of the later clip
                    	Rectangle outlineBounds = existingWrapper.outline != null ? existingWrapper.outline.getBounds() : null;
                    	// Removing and putting again moves the key to the end of the
                    	// LinkedHashMap's order.
                    	map.remove(outlineBounds);
                        map.put(outlineBounds, existingWrapper);
                    }
                    wrapper = existingWrapper;
                }
            } 
            else {
                wrapper.add(elem);
            }
        }

        // Now create list of the resulting clips
        List<IPDFClip> clipList = new ArrayList<IPDFClip>(map.size());
        
        for (ClipWrapper wrappr : map.values()) {
        	IPDFClip clip = wrappr.getClip();
        	if (clip != null)
        		clipList.add(clip);
        }
        return clipList;
    }

    /**
     * Stream layout: boolean flag, int page number, int element count, then for each element an
     * int type followed by that type's own data.
     */
    public static PDFObjectList readObjectList(DataInputStream inputStream, boolean allobjects) throws IOException {
        boolean isCrystalReportExport = inputStream.readBoolean();
        int pageNumber = inputStream.readInt();

        PDFObjectList objectList = new PDFObjectList(isCrystalReportExport, pageNumber, new FontInfoCache(false));

        int elementCount = inputStream.readInt();

        for ( int i=0; i<elementCount; i++ ) {
            int elementType = inputStream.readInt();
            // The stored type is 1-based: a value of 1 selects the first ElementType constant.
            ElementType type = elementType > 0 && elementType <= ElementType.values().length
                    ? ElementType.values()[elementType-1] : null;
            if ( type == null ) {
                Logger.getRootLogger().error("unknown element type: " + elementType);
            }
            else {
                DrawableElement drawableElement;
                switch (type) {
                case Text :
                    drawableElement = PDFText.readTextElement(inputStream, objectList);
                    break;
                case Shape :
                    drawableElement = PDFShape.readShapeElement(inputStream, allobjects);
                    break;
                case Image :
                    drawableElement = ImagePDF.readImageElement(inputStream);
                    break;
                case Annotation :
                    drawableElement = AnnotationElement.readElement(inputStream);
                    break;
                default :
                    Logger.getRootLogger().error("element type is not supported by test: " + type);
                    // Types without a reader are logged and skipped, and nothing is added for
                    // them.
                    continue;
                }
                objectList.addDrawableElement(drawableElement);
            }
        }
        return objectList;
    }

    public void clear() {
        this.list.clear();
        clips = null;
    }
}
