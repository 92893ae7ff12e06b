/*
 * Abstract base for elements placed on a PDF page: each instance holds a page index, and
 * subclasses supply the type, coordinates, bounds and compare hash. compare checks the type first
 * and then X and Y within ACCURACY, and subclasses such as ImagePDF call it before their own
 * checks. writeCoordinates and readCoordinates store X then Y as two doubles, so a subclass's
 * writeElement and its reader must put their own fields after these in the same order. Paint
 * logging and property printing go to the root log4j logger at debug level.
 */
package inet.elements;

import inet.i18n.Msg;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

public abstract class DrawableElement implements Serializable, PagedElement
{
    static final long      serialVersionUID = -1437924321885L;

    /**
     * Each border flag is a separate bit, so several can be OR-ed into one mask, e.g.
     * BORDER_BOTTOM | BORDER_LEFT is 0x5.
     */
    public static final int BORDER_BOTTOM   = 0x1;
    public static final int BORDER_TOP      = 0x2;
    public static final int BORDER_LEFT     = 0x4;
    public static final int BORDER_RIGHT    = 0x8;

    /**
     * Ids accepted by logPaint; any other value logs an error and returns without logging a paint.
     */
    static final int        PAINT_TYPE_STROKE_ID = 0;
    static final int        PAINT_TYPE_FILL_ID   = 1;

    /**
     * Largest difference in X or Y (and in ImagePDF also in width and height) still counted as
     * equal, e.g. X values 10.0 and 10.7 match, 10.0 and 10.8 do not.
     */
    static final double     ACCURACY         = 0.75d;

    private static final String PAINT_TYPE_STROKE = "stroke paint: ";
    private static final String PAINT_TYPE_FILL   = "fill paint: ";

    private int pageIndex;

    private DrawableElement()
    {}

    public DrawableElement(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }

    /**
     * Returns the ElementType of the drawable object.
     *
     * @return ElementType
     */
    public abstract ElementType getType();

    public abstract void setX(double x);
    public abstract void setY(double y);
    public abstract double getX();
    public abstract double getY();

    /**
     * With debugOn false the first mismatch returns false at once; with debugOn true a type or X
     * mismatch sets equal to false, and the equal guards then skip the later checks, so at most
     * one position difference is logged and a type difference is not logged.
     */
    public boolean compare(DrawableElement toCompare, boolean debugOn)
    {
        boolean equal = getType() == toCompare.getType();

        if (!equal && !debugOn)
        {
            return false;
        }

        if (equal && Math.abs(getX() - toCompare.getX()) > ACCURACY)
        {
            if (!debugOn)
            {
                return false;
            }
            else
            {
                Logger.getRootLogger().debug(
                    "Different X-Positions: " + getX() + " and "
                        + toCompare.getX());
                equal = false;
            }
        }

        // A Y difference returns false in both modes, after logging it when debugOn is true.
        if (equal && Math.abs(getY() - toCompare.getY()) > ACCURACY)
        {
            if (!debugOn)
            {
                return false;
            }
            else
            {
                Logger.getRootLogger().debug(
                    "Different Y-Positions: " + getY() + " and "
                        + toCompare.getY());
                return false;
            }
        }
        return equal;
    }

    /**
     * Writes 16 bytes, X then Y; readCoordinates reads them back in the same order.
     */
    void writeCoordinates(DataOutputStream out) throws IOException
    {
        out.writeDouble(getX());
        out.writeDouble(getY());
    }

    void readCoordinates(DataInputStream in) throws IOException
    {
        // Goes through the abstract setters, so the subclass decides where the values are stored.
        setX(in.readDouble());
        setY(in.readDouble());
    }

    /**
     * Default for elements without a stroke paint; logPaint then logs the type followed by null.
     */
    public Paint getStrokePaint()
    {
        return null;
    }

    public Paint getFillPaint()
    {
        return null;
    }

    /**
     * Picks the stroke or fill paint by id; a Color is logged by its string form with alpha given
     * as n/a, while any other Paint is logged only by its class.
     */
    void logPaint(int paintType)
    {
        Paint paint = null;
        String type = null;
        switch (paintType)
        {
            case PAINT_TYPE_STROKE_ID:
                paint = getStrokePaint();
                type = PAINT_TYPE_STROKE;
                break;
            case PAINT_TYPE_FILL_ID:
                paint = getFillPaint();
                type = PAINT_TYPE_FILL;
                break;
            default:
                Logger.getRootLogger().error(
                    "paint type not defined: " + paintType);
                return;
        }
        if (paint != null)
        {
            if (paint instanceof Color)
            {
                Logger.getRootLogger().debug(
                    type
                        + ": "
                        + paint
                        + " alpha: "
                        + "n/a");
            }
            else
            {
                Logger.getRootLogger().debug(
                    type + " is an instance of " + paint.getClass());
            }
        }
        else
        {
            Logger.getRootLogger().debug(type + ": null");
        }
    }

    public void printProperties()
    {
        Logger.getRootLogger().debug("------------------------------");
        Logger.getRootLogger().debug(
            "Element at x=" + getX() + ";y=" + getY());
    }

    /**
     * Default writes nothing; ImagePDF overrides it to write its coordinates, size and image hash.
     */
    public void writeElement(DataOutputStream out) throws IOException
    {}

    /**
     * Returns the visible bounds of the object in PDF points
     */
    public abstract Rectangle2D getBounds();

    public int getPageIndex()
    {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }

    /**
     * Returns a space followed by the localized message Diff.Type.MissingInSecond when first is
     * true, otherwise Diff.Type.MissingInFirst.
     */
    public static String getDiffMessageOriginSuffix(boolean first)
    {
        return " " + Msg.getMsg("Diff.Type." + (first ? "MissingInSecond" : "MissingInFirst"));
    }

    public abstract int getCompareHash();

    public double getRotation()
    {
        return 0;
    }

    /**
     * Default ignores the visitor; ImagePDF overrides it to call visitor.visit with itself.
     */
    public void accept(ElementVisitor visitor)
    {
    }
}
