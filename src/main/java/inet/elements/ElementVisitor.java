package inet.elements;

/**
 * 
 * Visitor-Pattern for DrawableElements
 * 
 */

public interface ElementVisitor
{
    /**
     * Visits a Text Element.
     */
    void visit(PDFText t);

    /**
     * Visits a Shape Element.
     */
    void visit(PDFShape s);

    /**
     * Visits an Image Element.
     */
    void visit(ImagePDF image);
}
