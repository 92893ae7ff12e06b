/*
 * Represents one path from a PDF page, either a clip path or a drawn shape, with its stroke,
 * stroke paint and fill paint. The shape is broken into line, quadratic and cubic segments,
 * translated by an offset that builds up as setX and setY move the element. Those segments drive
 * comparison, serialization and clipping. readShapeElement reads fields in the same order
 * writeElement writes them. Bounds can be rebuilt from the segments when only they were read from
 * a stream. When comparing, gradient, shader and pattern fills are treated as no fill.
 */
package inet.elements;

import com.sun.pdfview.PDFPaint;
import com.sun.pdfview.pattern.ShaderPaint;

import inet.BaseUtils;
import inet.i18n.Msg;

import java.awt.BasicStroke;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PDFShape
extends DrawableElementXY
{
    static final long serialVersionUID = -4288921972079575311L;

    /**
     * Codes returned by getLineStyleFromStroke: NONE when there is no stroke, SINGLE for a solid
     * line, DASHED or DOTTED depending on the dash lengths.
     */
    public static final int LINE_STYLE_NONE = 0;
    public static final int LINE_STYLE_SINGLE = 1;
    public static final int LINE_STYLE_DOUBLE = 2;
    public static final int LINE_STYLE_DASHED = 3;
    public static final int LINE_STYLE_DOTTED = 4;

    private boolean isClip;

    private Shape shape;
    private List<Shape> segments;
    private boolean isBox = false;
    private BasicStroke stroke;
    /**
     * Derived in setStroke and possibly scaled down there; it is not recomputed when the stroke is
     * assigned directly while reading from a stream, so it stays 0 there.
     */
    private float lineWidth;
    /**
     * NaN means the element has not been moved yet; readers treat NaN as an offset of 0. The first
     * setX or setY call sets the offset to 0, and later calls add each move's delta.
     */
    private double xOffset = Double.NaN;
    private double yOffset = Double.NaN;
    private boolean isEmpty;
    private Paint strokePaint;
    private Paint fillPaint;

    /**
     * Widths or heights below this count as zero, so degenerate horizontal or vertical lines get a
     * usable bounding box in clipToSize.
     */
    private static final double ALMOST_ZERO = 0.00001;



    public PDFShape(boolean inClip, boolean inEmpty, int pageIndex)
    {
        super(pageIndex);
        isClip = inClip;
        isEmpty = inEmpty;
    }


    public Shape getShape()
    {
        return shape;
    }


    public void setShape(Shape shape)
    {
        this.shape = shape;
    }


    public BasicStroke getStroke()
    {
        return stroke;
    }


    /**
     * A width of 10 or more is divided by 20, for example 40 becomes 2. If the stroke is null, the
     * previous lineWidth is kept and still goes through the same scaling check.
     */
    public void setStroke(BasicStroke stroke)
    {
        this.stroke = stroke;
        if (this.stroke != null) {
            lineWidth = this.stroke.getLineWidth();
        }
        if (lineWidth >= 10) {
            lineWidth = lineWidth/20;
        }
    }

    /**
     * Even indices of the dash array are dash lengths and odd ones are gaps. One dash longer than
     * 1.5 times the line width makes the line dashed. For example, with width 2 the threshold is
     * 3, so [6, 2] is DASHED while [1, 2] is DOTTED.
     */
    public static int getLineStyleFromStroke (BasicStroke strk) {
        if (strk == null) {
            return LINE_STYLE_NONE;
        }
        float[] dashingPattern = strk.getDashArray();

        if (dashingPattern == null || dashingPattern.length <= 1)
            return LINE_STYLE_SINGLE;

        float thresh = strk.getLineWidth() * (float)1.5;

        for (int i = 0; i < dashingPattern.length; i++) {
            //Find a separate dash -- a dash of sufficient length and having a space adjacent to it
            if(i % 2 == 0 && dashingPattern[i] > thresh)
                return LINE_STYLE_DASHED;
        }

        //Line consists of only segments with dot length
        return LINE_STYLE_DOTTED;
    }

    public boolean getIsClip()
    {
        return isClip;
    }

    public boolean getIsBox () {
        return isBox;
    }

    public void setIsBox (boolean b) {
        isBox = b;
    }

    float getLineWidth () {
        return lineWidth;
    }

    public int getLineStyle () {
        return getLineStyleFromStroke (stroke);
    }


    public void setStrokePDFPaint(PDFPaint pdfPaint)
    {
        setStrokePaint( (pdfPaint != null ? pdfPaint.getPaint() : null ) );
    }

    public void setFillPDFPaint(PDFPaint pdfPaint)
    {
        setFillPaint( (pdfPaint != null ? pdfPaint.getPaint() : null ) );
    }


    /**
     * Rebuilds the segment cache from the shape, shifted by the current offsets, and returns how
     * many segments it made; it returns 0 without touching the cache when there is no shape. The
     * current point and the start of the subpath are tracked because path segments carry only
     * their end points. A SEG_CLOSE adds a line back to the last move point even if that line has
     * zero length.
     */
    public int createShapeSegments ()
    {
        if (getShape() == null)
            return 0;

        segments = new ArrayList<>();
        float currentX = 0;
        float currentY = 0;
        float moveX = 0;
        float moveY = 0;
        // adjust origin, if necessary
        double dx = Double.isNaN( xOffset ) ? 0 : xOffset;
        double dy = Double.isNaN( yOffset ) ? 0 : yOffset;

        PathIterator iter = getShape().getPathIterator( AffineTransform.getTranslateInstance( dx, dy ) );
        while ( !iter.isDone() )
        {
            // A fresh array each pass is needed because every created segment's coordinates are
            // read from it.
            float[] coords = new float[6];
            switch (iter.currentSegment(coords))
            {
                case PathIterator.SEG_MOVETO:
                    currentX = coords[0];
                    currentY = coords[1];
                    moveX = currentX;
                    moveY = currentY;

                    break;

                case PathIterator.SEG_LINETO:
                    segments.add(new Line2D.Float(currentX, currentY, coords[0], coords[1]));
                    currentX = coords[0];
                    currentY = coords[1];
                    break;

                case PathIterator.SEG_QUADTO:
                    segments.add(new QuadCurve2D.Float(currentX, currentY, coords[0],coords[1], coords[2],coords[3]));
                    currentX = coords[2];
                    currentY = coords[3];
                    break;

                case PathIterator.SEG_CUBICTO:
                    segments.add(new CubicCurve2D.Float(currentX, currentY, coords[0],coords[1], coords[2],coords[3], coords[4],coords[5]));
                    currentX = coords[4];
                    currentY = coords[5];
                    break;
                case PathIterator.SEG_CLOSE:
                    segments.add (new Line2D.Float(currentX, currentY, moveX, moveY));
                    currentX = moveX;
                    currentY = moveY;
                    break;

            }

            iter.next();
        }
        return segments.size();
    }


    /**
     * Builds the cache lazily. setX and setY null it so the next call applies the new offset. It
     * returns null only when both the shape and the cached segments are absent.
     */
    public List<Shape> getShapeSegments()
    {
        if (segments == null && shape != null) {
            createShapeSegments ();
        }
        return segments;
    }

    /**
     * The reported position comes from the raw shape bounds without the offsets, unlike getBounds.
     */
    public String getDetails ()
    {
        if (shape == null) {
            return "";
        }
        Rectangle2D box = shape.getBounds2D ();
        StringBuilder buffer = new StringBuilder ();
        buffer.append("\n\tPDFShape TRANS at: " +box.getX()+", " +box.getY()+ "\n");
        buffer.append("\t\t\tSize: "+ box.getWidth() + " x "+box.getHeight ()+"\n");
        Logger.getRootLogger ().debug (buffer.toString ());
        return buffer.toString ();

    }

    /**
     * Empty elements log only the clip flag and stop. Paints are logged only for non-clip shapes.
     */
    @Override
    public void printProperties ()
    {
        super.printProperties ();
        Logger.getRootLogger ().debug ("PDFShape: isClip - " + isClip);

        if (isEmpty) {
            Logger.getRootLogger ().debug ("Empty clip xxxxxxxx ");
            return;
        }

        // getBounds rebuilds the shape from the segments of an element read from a stream.
        Rectangle2D box = getBounds ();

        Logger.getRootLogger ().debug ("width: " + box.getWidth ());
        Logger.getRootLogger ().debug ("height: " + box.getHeight ());
        Logger.getRootLogger ().debug ("lineWidth: " + lineWidth);
        Logger.getRootLogger ().debug ("lineStyle: " +getLineStyle ());

        if (!isClip) {
            logPaint (PAINT_TYPE_STROKE_ID);
            logPaint (PAINT_TYPE_FILL_ID);
        }
    }


    /**
     * When debugOn is true, most differences are logged and the loop goes on so all of
     * them are reported, but a different segment type still returns at once. Otherwise the first
     * difference returns false.
     */
    @Override
    public boolean compare(DrawableElement o, boolean debugOn)
    {
        if( !super.compare( o, debugOn ) )
        {
            return false;
        }

        // The super.compare check comes first, so o has already passed the base element comparison
        // here.
        if (!(o instanceof PDFShape))
        {
            if (debugOn)
            {
                Logger.getRootLogger().debug( "incorrect type of reference element for PDFShape: " + o.getClass() );
            }
            return false;
        }

        boolean res = true;

        PDFShape objToCompare = (PDFShape)o;

        List segRef = objToCompare.getShapeSegments();

        List seg = getShapeSegments();

        // A null segment list means this element has no shape and no segments. It then matches
        // only a reference that also has no segments.
        if (seg == null) {
            if (segRef == null || segRef.size () == 0) {
                return true;
            }
            return false;
        }
        int cnt = seg.size();
        int cntRef = (segRef != null ? segRef.size () : 0);

        if (cnt != cntRef)
        {
            if (debugOn)
            {
                Logger.getRootLogger().debug( "different number of segments in PDFShape: " + cnt + " and " + cntRef );
                res = false;
            }
            else
            {
                return false; // Fail faster when not debugging
            }
        }
        else
        {
            // The checks run in this order: stroke paint, stroke, fill paint, then each segment.
            Paint sp1 = getStrokePaint();
            Paint fp1 = getFillPaint();

            // the stroke only matters when a stroke paint is set
            BasicStroke stroke1 = (getStrokePaint() != null) ? stroke : null;

            Paint sp2 = objToCompare.getStrokePaint();
            Paint fp2 = objToCompare.getFillPaint();

            BasicStroke stroke2 = (objToCompare.getStrokePaint() != null) ? objToCompare.stroke : null;

            if ((sp1 == null && sp2 != null) ||
                    (sp1 != null && !sp1.equals(sp2)))
            {
                if (debugOn)
                {
                    Logger.getRootLogger().debug("difference in shape stroke paint");
                    res = false;
                }
                else {
                    return false;
                }
            }

            if ( (stroke1 == null && stroke2 != null) ||
                    (stroke1 != null && !stroke1.equals(stroke2)) )
            {
                if (debugOn)
                {
                    Logger.getRootLogger().debug("difference in shape basic stroke");
                    res = false;
                }
                else {
                    return false;
                }
            }

            // A fill paint counts as a pattern when its class name contains PatternType1. Such
            // fills, and gradient, radial gradient or shader fills on either side, are set to null
            // so that only plain fills are compared.
            boolean isFp1Pattern = false, isFp2Pattern = false;

            if (fp1 != null) {
                if (fp1.getClass().getName().indexOf ("PatternType1") != -1)
                    isFp1Pattern = true;
            }
            if (fp1 instanceof GradientPaint || isFp1Pattern)
                fp1 = null;

            if (fp2 != null) {
                if (fp2.getClass().getName().indexOf ("PatternType1") != -1)
                    isFp2Pattern = true;
            }
            if (fp2 instanceof GradientPaint || fp2 instanceof RadialGradientPaint
                    || fp2 instanceof ShaderPaint || isFp2Pattern)
                fp2 = null;

            if (fp1 instanceof GradientPaint || fp1 instanceof RadialGradientPaint
                    || fp1 instanceof ShaderPaint || isFp1Pattern)
                fp1 = null;

            if ((fp1 == null && fp2 != null) ||
                    (fp1 != null && !fp1.equals(fp2)))
            {
                if (debugOn)
                {
                    Logger.getRootLogger().debug("difference in shape fill paint");
                    res = false;
                }
                else {
                    return false;
                }
            }

            // Segments are compared by index, so the same geometry drawn in a different order or
            // from a different start point counts as different. A type mismatch stops the loop
            // even when debugging, because the casts below need matching classes.
            for (int i= 0; i<cnt; i++)
            {
                Object segment = seg.get (i);
                Object refSegment = objToCompare.getShapeSegments ().get (i);

                if (!segment.getClass().equals (refSegment.getClass()))
                {
                    if (debugOn)
                    {
                        Logger.getRootLogger().debug("different element types["+i+"] in shape: " + segment.getClass() + " and " +  refSegment.getClass());
                    }
                    return false;
                }

                if (segment instanceof Line2D) {
                    boolean ok = BaseUtils.isLinesEqual ((Line2D.Float) segment, (Line2D.Float) refSegment);
                    if (!ok)
                    {
                        if (debugOn)
                        {
                            Logger.getRootLogger().debug("different Line2D elements");
                            res = false;
                        }
                        else
                        {
                            return false;
                        }
                    }
                }
                else if (segment instanceof CubicCurve2D) {
                    boolean ok = BaseUtils.isCubicCurvesEqual ((CubicCurve2D.Float) segment, (CubicCurve2D.Float) refSegment);
                    if (!ok)
                    {
                        if (debugOn)
                        {
                            Logger.getRootLogger().debug("different in CubicCurve2D elements");
                            res = false;
                        }
                        else
                        {
                            return false;
                        }
                    }
                }
                else if (segment instanceof QuadCurve2D) {
                    boolean ok = BaseUtils.isQuadCurvesEqual ((QuadCurve2D.Float) segment, (QuadCurve2D.Float) refSegment);
                    if (!ok)
                    {
                        if (debugOn)
                        {
                            Logger.getRootLogger().debug("different in QuadCurve2D elements");
                            res = false;
                        }
                        else
                        {
                            return false;
                        }
                    }
                }
            }
        }

        // potentially true, because errors can be ignored
        return res;
    }



    /**
     * The offset is updated before super.setX, so getX() still returns the old position. For
     * example, after a first call at 10, setX(15) adds 5 to an offset of 0. The very first call
     * only sets the offset to 0, whatever the value passed.
     */
    @Override
    public void setX(double x)
    {
        if (!Double.isNaN( xOffset ))
            xOffset += x - getX();
        else
            xOffset = 0;
        segments = null;
        super.setX( x );
    }



    @Override
    public void setY(double y)
    {
        if (!Double.isNaN( yOffset ))
            yOffset += y - getY();
        else
            yOffset = 0;
        segments = null;
        super.setY( y );
    }



    public boolean isEmpty()
    {
        return isEmpty;
    }

    /**
     * The page index is always 0 here. The stroke is assigned directly rather than through
     * setStroke. The segments come from the stream as stored, while the shape itself stays null
     * until getBounds rebuilds it.
     */
    public static PDFShape readShapeElement (DataInputStream stream, boolean subtractPosition) throws IOException
    {
        boolean isClip = stream.readBoolean ();
        boolean isEmpty = stream.readBoolean ();
        PDFShape pdfShapeElement = new PDFShape (isClip, isEmpty, 0);
        pdfShapeElement.readCoordinates( stream );
        pdfShapeElement.setFillPaint (BaseUtils.readPaint (stream));
        pdfShapeElement.setStrokePaint (BaseUtils.readPaint (stream));
        pdfShapeElement.stroke = BaseUtils.readBasicStroke (stream);
        pdfShapeElement.segments = BaseUtils.readShapeSegments (stream, pdfShapeElement.getX (), pdfShapeElement.getY(), subtractPosition);
        return pdfShapeElement;
    }

    @Override
    public void writeElement(DataOutputStream stream ) throws IOException
    {
        stream.writeBoolean (isClip);
        stream.writeBoolean (isEmpty);
        writeCoordinates( stream );
        BaseUtils.writePaint (getFillPaint(), stream);
        BaseUtils.writePaint (getStrokePaint(), stream);
        BaseUtils.writeBasicStroke (stroke, stream);
        BaseUtils.writeShapeSegments (getShapeSegments(), stream);
    }


    /**
     * Returns false only when the element lies wholly outside aBox. Otherwise it returns true; if
     * the element was partly outside and is a line, the line is first cut to the part inside.
     * Other shapes are left as they are.
     */
    public boolean clipToSize(Rectangle2D aBox)
    {
        Shape aShape = getShape();

        // a single segment is used in place of the whole shape
        List<Shape> segments = getShapeSegments();
        if (segments.size () == 1)
            aShape = segments.get (0);

        Rectangle2D bx = aShape.getBounds2D();

        // box is a copy, so widening it to 1 for a flat line does not change bx. A zero-height or
        // zero-width rectangle would otherwise never be contained or intersect.
        Rectangle2D box = bx.getBounds2D ();
        if (aShape instanceof Line2D) {
            if (bx.getHeight() < ALMOST_ZERO) {
                box.setRect (bx.getX(), bx.getY(), bx.getWidth(), 1);
            }
            else if (bx.getWidth() < ALMOST_ZERO) {
                box.setRect (bx.getX(), bx.getY(), 1, bx.getHeight());
            }
        }
        if( !aBox.contains(box ) )
        {
            if (aBox.intersects( box))
            {
                // clip this one by the current box
                java.awt.geom.Rectangle2D.intersect( aBox, bx, bx);

                if (aShape instanceof Line2D) {
                    // The offset is subtracted because createShapeSegments adds it again when the
                    // segments are rebuilt. The new line runs from the clipped box's top-left
                    // corner to its bottom-right corner.
                    double x = bx.getX() - (Double.isNaN( xOffset ) ? 0 : xOffset);
                    double y = bx.getY() - (Double.isNaN( yOffset ) ? 0 : yOffset);
                    double width = bx.getWidth();
                    double height = bx.getHeight();
                    Line2D line = new Line2D.Double (x,y, x+width, y+height);
                    setShape (new GeneralPath (line));
                    createShapeSegments();
                }
            }
            else
            {
                return false;
            }
        }
        return true;
    }


    /**
     * The returned bounds include the offsets. When only segments exist, as after reading from a
     * stream, they are joined into a path that is kept as the shape. Joining with connect set to
     * true links each segment to the previous one, which gives the same bounds for these segments.
     */
    @Override
    public Rectangle2D getBounds()
    {
        if (this.shape == null) {
            if (this.segments == null || this.segments.size() == 0) {
                return null;
            }
            this.shape = new Polygon();
            Path2D gp = new Path2D.Double ();
            for (Shape s : this.segments) {
                gp.append(s, true);
            }
            this.shape = gp;
        }
        double dx = Double.isNaN( xOffset ) ? 0 : xOffset;
        double dy = Double.isNaN( yOffset ) ? 0 : yOffset;

        Rectangle2D shapeBounds = this.shape.getBounds2D();
        // getBounds2D returns a new rectangle, so moving it does not change the shape.
        shapeBounds.setRect( shapeBounds.getX() + dx, shapeBounds.getY() + dy, shapeBounds.getWidth(), shapeBounds.getHeight() );
        return shapeBounds;
    }


    @Override
    public int getCompareHash()
    {
        return 4;
    }


    @Override
    public ElementType getType()
    {
        return ElementType.Shape;
    }


    public void setStrokePaint (Paint strokePaint)
    {
        this.strokePaint = strokePaint;
    }

    public void setFillPaint (Paint fillPaint)
    {
        this.fillPaint = fillPaint;
    }


    @Override
    public Paint getStrokePaint()
    {
        return strokePaint;
    }


    @Override
    public Paint getFillPaint()
    {
        return fillPaint;
    }


    /**
     * Calling getBounds here may, as a side effect, build the shape from the segments.
     */
    @Override
    public String toString()
    {
        Rectangle2D bounds = getBounds();
        String boundStr = "";
        if( bounds != null )
        {
            boundStr = "(" + bounds.getX() + "," + bounds.getY() + "," + bounds.getWidth() + "," + bounds.getHeight() + ")";
        }
        if( isClip )
        {
            return "Clip-Shape " + boundStr;
        }
        else
        {
            return (shape != null ? shape.getClass().getSimpleName() : "Unknown") + "-Shape " + boundStr;
        }
    }


    @Override
    public String getLabel()
    {
        // The width and height are rounded to whole numbers, for example 12.6 becomes 13, and are
        // passed to the message for this element type.
        Rectangle2D bounds = getBounds();

        String w = Long.toString(Math.round( bounds.getWidth() ));
        String h = Long.toString(Math.round( bounds.getHeight() ));
        return Msg.getMsg( "ElementType." + getType(), w, h );
    }


    @Override
    public void accept( ElementVisitor visitor )
    {
        visitor.visit( this );
    }

}
