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

    public AnnotationElement(PDFObject page, PDFPage pdfPage,
        PDFDecrypter decrypter, FontGenerationListener listener)
        throws IOException
    {
        // The page index comes from the PDFPage, while every other field is read from the
        // annotation dictionary passed in as page.
        super(pdfPage.getPageIndex());
        pdfObject = page;
        // Subtype must be present: getDictRef returns null for a missing key, so this line throws
        // a NullPointerException on an annotation without one.
        subtype = page.getDictRef("Subtype").getStringValue();
        PDFObject rectObject = page.getDictRef("Rect");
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
        PDFObject content = page.getDictRef("Contents");
        if (content != null)
        {
            contents = content.getStringValue();
        }

        PDFObject ca = page.getDictRef("C");
        PDFObject ca2 = page.getDictRef("CA");
        // With no /C entry the colour falls back to opaque yellow.
        if (ca == null)
        {
            color = Color.YELLOW;
        }
        else
        {
            // Three or more components are read as RGB and any fourth one is ignored; one or two
            // are read as a single grey value. An empty /C array means no colour, which is null.
            if (ca.getArray().length >= 3)
            {
                color = new Color(ca.getAt(0).getFloatValue(),
                    ca.getAt(1).getFloatValue(), ca.getAt(2).getFloatValue(),
                    ca2 == null ? 1f : ca2.getFloatValue());
            }
            else if (ca.getArray().length > 0)
            {
                float f = ca.getAt(0).getFloatValue();
                color = new Color(f, f, f, ca2 == null ? 1f : ca2.getFloatValue());
            }
        }
        PDFObject rotate = page.getDictRef("Rotate");

        // /Rotate defaults to 0 and is handed on to the page built for the appearance stream.
        int rot = rotate == null ? 0 : rotate.getIntValue();

        // get the appearance stream
        PDFObject appearance = page.getDictRef("AP");
        if (appearance != null)
        {
            PDFObject down = appearance.getDictRef("N");
            if (down != null)
            {
                // try to get the page for the up state, in case of multiple
                // states
                PDFObject up = down.getDictRef("1");
                // if there is none, get the page for the actual
                // representation in the appearance stream
                if (up != null)
                {
                    // If the normal appearance holds a state named "1", that state's stream is
                    // drawn instead of the /N entry itself.
                    down = up;
                }
                PDFXref xobjXref = down.getRefValue();
                // Opacity is read from the appearance stream's /CA, not the annotation's, and
                // defaults to fully opaque.
                opacity = down.getDictRef("CA") == null ? 1d : down.getDictRef("CA").getDoubleValue();
                // Only an indirect stream has an id, and only then is the appearance parsed;
                // otherwise xobjPage stays null and xobjId stays 0.
                if (xobjXref != null)
                {
                    this.xobjId = xobjXref.getID();
                    this.xobjPage = parseAppearanceStream(down, decrypter, listener, r, rot);
                }
            }
        }
    }

    /**
     * Renders the appearance XObject onto its own PDFPage, scaled so that its bounding box, after
     * /Matrix, fills the annotation rectangle r.
     */
    private PDFPage parseAppearanceStream(PDFObject down, PDFDecrypter decrypter,
        FontGenerationListener listener, Rectangle2D r, int rotate)
        throws IOException
    {

        AffineTransform originalMatrix;

        PDFObject obj = down.getDictRef("Matrix");

        if (obj == null)
        {
            originalMatrix = new AffineTransform();
        }
        else
        {
            // /Matrix must hold six numbers, a b c d e f, in the order AffineTransform(float[])
            // expects.
            float[] translation = new float[6];
            for (int index = 0; index < translation.length; index++)
            {
                translation[index] = obj.getAt(index).getFloatValue();
            }
            originalMatrix = new AffineTransform(translation);
        }


        PDFObject bbox = down.getDictRef("BBox");
        if (bbox == null)
        {
            throw new PDFParseException("BBox is missing in XObject");
        }
        // this is the bounding box in the xobject's space
        Rectangle2D.Float r1 = PDFFile.parseRect(bbox);
        // this is the bounds of the xobj
        Rectangle2D xobjBounds =
            originalMatrix.createTransformedShape(r1).getBounds2D();

        // now, determine the scale which maps the xobject bounds into
        // the bounding box
        double sx = r.getWidth() / xobjBounds.getWidth();
        double sy = r.getHeight() / xobjBounds.getHeight();

        // first, scale the bounds by the bbox
        r1.width = (float)(r1.width * sx);
        r1.height = (float)(r1.height * sy);
        // create a new PDF page with the bounds
        PDFPage xobjPage =
            new PDFPage(0, r1, rotate, null, false, decrypter, null, null);
        // scale the page content into the annotation bounds
        xobjPage.addXform(new AffineTransform(sx, 0, 0, sy, 0, 0));

        // parse the PDF
        PDFObject res = down.getDictRef("Resources");

        PDFXref xobjXref = down.getRefValue();

        PDFParser parser =
            new PDFParser(xobjPage, down.getStream(xobjXref, decrypter), (res == null)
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
