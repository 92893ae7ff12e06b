package inet.elements;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFObject;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFParseException;
import com.sun.pdfview.PDFParser;
import com.sun.pdfview.PDFXref;
import com.sun.pdfview.font.ttf.FontGenerationListener;

import inet.PDFDecrypter;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Drawable object for PDF annotations
 */
public class AnnotationElement extends DrawableElementXY
{
    private String subtype;

    private Rectangle2D bounds;

    /**
     * Content string
     */
    private String        contents;

    /**
     * Color from /C entry
     */
    private Color         color;

    /**
     * xobj id
     */
    private int           xobjId;

    private PDFPage       xobjPage;

    private double         opacity;

    private PDFObject     pdfObject;

    private AnnotationElement()
    {
        super(0);
    }

    public AnnotationElement(PDFObject annotation, PDFPage pdfPage,
        PDFDecrypter decrypter, FontGenerationListener listener)
        throws IOException
    {
        // The page index comes from the PDFPage, while every other field is read from the
        // annotation dictionary.
        super(pdfPage.getPageIndex());
        pdfObject = annotation;
        // Subtype must be present: getDictRef returns null for a missing key, so this line throws
        // a NullPointerException on an annotation without one.
        subtype = annotation.getDictRef("Subtype").getStringValue();
        PDFObject rectObject = annotation.getDictRef("Rect");
        // Without /Rect there is neither placement nor a target size for the appearance stream, so
        // parsing stops here.
        if (rectObject == null)
        {
            throw new PDFParseException("Rect attribute is missing in annotation object");
        }
        PDFObject[] rects = rectObject.getArray();
        Rectangle2D.Float r = PDFFile.parseRect(rectObject);

        // Bounds are only set for a four-entry /Rect; otherwise they stay null and toString prints
        // no coordinates.
        if (rects.length == 4)
        {
            double _x1 = rects[0].getDoubleValue();
            double _y1 = rects[1].getDoubleValue();
            double _x2 = rects[2].getDoubleValue();
            double _y2 = rects[3].getDoubleValue();

            // The page's initial transform maps PDF user space, origin at bottom left, into the
            // flipped page space, so the stored bounds use the same coordinates as the other
            // elements.
            AffineTransform flip =
                pdfPage.getInitialTransform(pdfPage.getWidth(), pdfPage.getHeight(),
                null);

            // /Rect may list the corners in reverse, so the rectangle starts at the smaller ones.
            bounds =
                flip.createTransformedShape(
                    new Rectangle2D.Double(Math.min(_x1, _x2), Math.min(_y1, _y2),
                        Math.abs(_x2 - _x1), Math.abs(_y2 - _y1))).getBounds2D();
        }

        // parse the contents string
        PDFObject content = annotation.getDictRef("Contents");
        if (content != null)
        {
            contents = content.getStringValue();
        }

        PDFObject colorObject = annotation.getDictRef("C");
        PDFObject alphaObject = annotation.getDictRef("CA");
        // With no /C entry the colour falls back to opaque yellow.
        if (colorObject == null)
        {
            color = Color.YELLOW;
        }
        else
        {
            // Three or more components are read as RGB and any fourth one is ignored; one or two
            // are read as a single grey value. An empty /C array means no colour, which is null.
            if (colorObject.getArray().length >= 3)
            {
                color = new Color(colorObject.getAt(0).getFloatValue(),
                    colorObject.getAt(1).getFloatValue(), colorObject.getAt(2).getFloatValue(),
                    alphaObject == null ? 1f : alphaObject.getFloatValue());
            }
            else if (colorObject.getArray().length > 0)
            {
                float f = colorObject.getAt(0).getFloatValue();
                color = new Color(f, f, f, alphaObject == null ? 1f : alphaObject.getFloatValue());
            }
        }
        PDFObject rotate = annotation.getDictRef("Rotate");

        // /Rotate defaults to 0 and is handed on to the page built for the appearance stream.
        int rot = rotate == null ? 0 : rotate.getIntValue();

        // get the appearance stream
        PDFObject appearance = annotation.getDictRef("AP");
        if (appearance != null)
        {
            PDFObject normalAppearance = appearance.getDictRef("N");
            if (normalAppearance != null)
            {
                // try to get the page for the up state, in case of multiple
                // states
                PDFObject up = normalAppearance.getDictRef("1");
                // if there is none, get the page for the actual
                // representation in the appearance stream
                if (up != null)
                {
                    // If the normal appearance holds a state named "1", that state's stream is
                    // drawn instead of the /N entry itself.
                    normalAppearance = up;
                }
                PDFXref xobjXref = normalAppearance.getRefValue();
                // Opacity is read from the appearance stream's /CA, not the annotation's, and
                // defaults to fully opaque.
                opacity = normalAppearance.getDictRef("CA") == null ? 1d : normalAppearance.getDictRef("CA").getDoubleValue();
                // Only an indirect stream has an id, and only then is the appearance parsed;
                // otherwise xobjPage stays null and xobjId stays 0.
                if (xobjXref != null)
                {
                    this.xobjId = xobjXref.getID();
                    this.xobjPage = parseAppearanceStream(normalAppearance, decrypter, listener, r, rot);
                }
            }
        }
    }

    /**
     * Renders the appearance XObject onto its own PDFPage, scaled so that its bounding box, after
     * /Matrix, fills the annotation rectangle r.
     */
    private PDFPage parseAppearanceStream(PDFObject normalAppearance, PDFDecrypter decrypter,
        FontGenerationListener listener, Rectangle2D r, int rotate)
        throws IOException
    {

        AffineTransform originalMatrix;

        PDFObject matrixObject = normalAppearance.getDictRef("Matrix");

        if (matrixObject == null)
        {
            originalMatrix = new AffineTransform();
        }
        else
        {
            // /Matrix must hold six numbers, a b c d e f, in the order AffineTransform(float[])
            // expects.
            float[] matrixValues = new float[6];
            for (int index = 0; index < matrixValues.length; index++)
            {
                matrixValues[index] = matrixObject.getAt(index).getFloatValue();
            }
            originalMatrix = new AffineTransform(matrixValues);
        }


        PDFObject bbox = normalAppearance.getDictRef("BBox");
        if (bbox == null)
        {
            throw new PDFParseException("BBox is missing in XObject");
        }
        // this is the bounding box in the xobject's space
        Rectangle2D.Float bboxRect = PDFFile.parseRect(bbox);
        // this is the bounds of the xobj
        Rectangle2D xobjBounds =
            originalMatrix.createTransformedShape(bboxRect).getBounds2D();

        // now, determine the scale which maps the xobject bounds into
        // the bounding box
        double sx = r.getWidth() / xobjBounds.getWidth();
        double sy = r.getHeight() / xobjBounds.getHeight();

        // first, scale the bounds by the bbox
        bboxRect.width = (float)(bboxRect.width * sx);
        bboxRect.height = (float)(bboxRect.height * sy);
        // create a new PDF page with the bounds
        PDFPage xobjPage =
            new PDFPage(0, bboxRect, rotate, null, false, decrypter, null, null);
        // scale the page content into the annotation bounds
        xobjPage.addXform(new AffineTransform(sx, 0, 0, sy, 0, 0));

        // parse the PDF
        PDFObject res = normalAppearance.getDictRef("Resources");

        PDFXref xobjXref = normalAppearance.getRefValue();

        PDFParser parser =
            new PDFParser(xobjPage, normalAppearance.getStream(xobjXref, decrypter), (res == null)
                ? null : res.getDictionary(), listener);
        // The parse runs synchronously, so the page is complete when it is returned.
        parser.go(true);
        return xobjPage;
    }

    public String getSubtype()
    {
        return subtype;
    }

    public String getLabel()
    {
        return contents;
    }

    public ElementType getType()
    {
        return ElementType.Annotation;
    }

    public Rectangle2D getBounds()
    {
        return bounds;
    }

    public int getCompareHash()
    {
        return 0;
    }

    public Color getColor()
    {
        return color;
    }

    public PDFPage getXObjPage()
    {
        return xobjPage;
    }
    public int getXObjId()
    {
        return xobjId;
    }

    public String toString()
    {
        return "Annotation "
            + subtype
            + " "
            + (bounds != null ? "(" + bounds.getX() + ","
                + bounds.getY() + "," + bounds.getWidth() + ","
                + bounds.getHeight() + ")" : "");
    }
    public double getOpacity()
    {
        return opacity;
    }
    /**
     * Only the coordinates and the subtype are written; readElement must read the same fields in
     * the same order.
     */
    @Override
    public void writeElement(DataOutputStream out) throws IOException
    {
        writeCoordinates(out);
        out.writeUTF(subtype);
    }
    public static AnnotationElement readElement(DataInputStream in) throws IOException
    {
        // An element read back has no bounds, colour, contents or appearance page.
        AnnotationElement ae = new AnnotationElement();
        ae.readCoordinates(in);
        ae.subtype = in.readUTF();
        return ae;
    }
    public PDFObject getPDFObject()
    {
        return pdfObject;
    }
}
