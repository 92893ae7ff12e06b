/*
 * Static helpers for a small binary format over DataOutputStream and DataInputStream. Strings,
 * paints, basic strokes and lists of line and curve segments are each written by a write method
 * and read back by the matching read method in the same field order, with int tags marking the
 * kind of object. The class also compares segments within a tolerance, remaps a few Windows-ANSI
 * codes to Unicode, takes the low bytes of string chars, and computes the axis-aligned bounds of
 * transformed rectangles.
 */
package inet;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class BaseUtils
{
  /**
   * Tags are written before each serialized object. NULL_OBJECT marks a null or unsupported value
   * and is followed by no payload.
   */
  private static final int NULL_OBJECT = 0;
  private static final int COLOR_FLAG = 1;
  private static final int GRADIENT_FLAG = 2;
  private static final int TEXTURE_FLAG = 3;

  private static final int BASIC_STROKE  = 10;

  private static final int  LINE_2D  = 20;
  private static final int   CUBIC_CURVE_2D  = 21;
  private static final int  QUAD_CURVE_2D  = 22;

  /**
   * This is the per-coordinate tolerance for the isXxxEqual methods; any difference greater than
   * 0.001 makes the shapes unequal.
   */
  private static final float ACCURACY = (float) 0.001;

  //------------------------------------------------------------------
  public static byte[] getBytes(String str)
  {
    byte[] result = new byte[str.length()];

    for (int i = 0; i < str.length(); i++)
    {
      result[i] = (byte)str.charAt(i);
    }
    return result;
  }
  //------------------------------------------------------------------
  public static void error(String text)
  {
    System.err.println(text);
  }
  //------------------------------------------------------------------
  public static void error(Throwable e)
  {
    System.err.println(e);
  }
  //------------------------------------------------------------------
  public static void writeString(String str, DataOutputStream os)
      throws IOException
  {
    // The format is an int length followed by each UTF-16 char as two bytes, so "ab" takes 8
    // bytes; readString expects exactly this layout.
    char[] charArray = str.toCharArray();
    os.writeInt(charArray.length);
    for (int i = 0; i < charArray.length; i++)
    {
      os.writeChar(charArray[i]);
    }
  }
  //------------------------------------------------------------------
  public static String readString(DataInputStream is)
      throws IOException
  {
    int count = is.readInt();
    // A negative count read from the stream makes this allocation throw
    // NegativeArraySizeException.
    char[] charArray = new char[count];

    for (int i = 0; i < count; i++)
    {
      charArray[i] = is.readChar();
    }
    return new String(charArray);
  }
  //------------------------------------------------------------------
  public static void writePaint(Paint paint, DataOutputStream os)
      throws IOException
  {
    // Only Color writes a payload, as four ints in RGBA order, each in 0..255. Gradient and
    // texture paints write just their tag, and readPaint returns null for them.
    if (paint instanceof java.awt.Color)
    {
      os.writeInt(COLOR_FLAG);
      java.awt.Color col = (java.awt.Color)paint;
      os.writeInt(col.getRed());
      os.writeInt(col.getGreen());
      os.writeInt(col.getBlue());
      os.writeInt(col.getAlpha());
    }
    else if (paint instanceof java.awt.GradientPaint)
    {
      os.writeInt(GRADIENT_FLAG);
    }
    else if (paint instanceof java.awt.TexturePaint)
    {
      os.writeInt(TEXTURE_FLAG);
    }
    else  // if (paint == null) or etc
    {
      os.writeInt(NULL_OBJECT);
    }
  }
  //------------------------------------------------------------------
  public static Paint readPaint(DataInputStream is)
      throws IOException
  {
    Paint paint = null;

    int flag = is.readInt();

    switch(flag)
    {
    case COLOR_FLAG:
      int r = is.readInt();
      int g = is.readInt();
      int b = is.readInt();
      int a = is.readInt();
      paint = new java.awt.Color(r, g, b, a);
      break;
    case GRADIENT_FLAG:
    case TEXTURE_FLAG:
    case NULL_OBJECT:
      break;
    default:
      // Any tag other than the four paint tags stops reading with a RuntimeException.
      throw new RuntimeException("invalid paint type value: " + flag);
    }
    return paint;
  }
  //------------------------------------------------------------------
  public static void writeBasicStroke(BasicStroke stroke, DataOutputStream os)
      throws IOException
  {
    if (stroke == null)
    {
      // A null stroke is written as the tag alone, and readBasicStroke turns it back into null.
      os.writeInt(NULL_OBJECT);
      return;
    }
    os.writeInt(BASIC_STROKE);

    os.writeFloat(stroke.getLineWidth());
    os.writeInt(stroke.getEndCap());
    os.writeInt(stroke.getLineJoin());
    os.writeFloat(stroke.getMiterLimit());

    float[] dashArray = stroke.getDashArray();
    // A null dash array is written as count 0, so both null and a zero-length array read back as
    // null.
    int dashSize = dashArray == null ? 0 : dashArray.length;
    os.writeInt(dashSize);
    if (dashArray != null)
    {
      for (int i = 0; i < dashSize; i++)
      {
        os.writeFloat(dashArray[i]);
      }
    }
    os.writeFloat(stroke.getDashPhase());
  }
  //------------------------------------------------------------------
  public static BasicStroke readBasicStroke(DataInputStream is)
      throws IOException
  {
    // Fields must be read in the same order writeBasicStroke writes them: width, cap, join, miter
    // limit, dash count, dashes, phase.
    int typeFlag = is.readInt();
    if (typeFlag == NULL_OBJECT)
      return null;
    else if (typeFlag != BASIC_STROKE)
      throw new RuntimeException("invalid type of shape stroke: " + typeFlag);

    float lineWidth = is.readFloat();
    int endCap = is.readInt();
    int lineJoin = is.readInt();
    float miterLimit = is.readFloat();

    float dashArray[] = null;
    int dashSize = is.readInt();
    if (dashSize != 0)
    {
      dashArray = new float[dashSize];
      for (int i = 0; i < dashSize; i++)
      {
        dashArray[i] = is.readFloat();
      }
    }
    float dashPhase = is.readFloat();

    return new BasicStroke(lineWidth, endCap, lineJoin,
                 miterLimit, dashArray, dashPhase);
  }
  //------------------------------------------------------------------
  public static void writeShapeSegments(List<Shape> shapeList, DataOutputStream os)
       throws IOException
  {
    // A null list is written as size 0 and reads back as an empty Vector.
    int size = shapeList != null ? shapeList.size() : 0;
    os.writeInt(size);
    if (shapeList == null) return;

    for (int i = 0; i < size; i++)
    {
      Shape s = shapeList.get(i);
      // Only the Float subclasses are matched. Any other shape, such as Line2D.Double, is written
      // as NULL_OBJECT with no coordinates. It still counts toward size, so the reader loops the
      // same number of times, but it adds nothing to the result.
      if (s instanceof Line2D.Float)
      {
        os.writeInt(LINE_2D);
        Line2D.Float line = (Line2D.Float)s;
        os.writeFloat(line.x1);
        os.writeFloat(line.y1);
        os.writeFloat(line.x2);
        os.writeFloat(line.y2);
      }
      else if (s instanceof CubicCurve2D.Float)
      {
        os.writeInt(CUBIC_CURVE_2D);
        CubicCurve2D.Float curve = (CubicCurve2D.Float)s;
        os.writeFloat(curve.x1);
        os.writeFloat(curve.y1);
        os.writeFloat(curve.ctrlx1);
        os.writeFloat(curve.ctrly1);
        os.writeFloat(curve.ctrlx2);
        os.writeFloat(curve.ctrly2);
        os.writeFloat(curve.x2);
        os.writeFloat(curve.y2);
      }
      else if (s instanceof QuadCurve2D.Float)
      {
        os.writeInt(QUAD_CURVE_2D);
        QuadCurve2D.Float curve = (QuadCurve2D.Float)s;
        os.writeFloat(curve.x1);
        os.writeFloat(curve.y1);
        os.writeFloat(curve.ctrlx);
        os.writeFloat(curve.ctrly);
        os.writeFloat(curve.x2);
        os.writeFloat(curve.y2);
      }
      else
        os.writeInt(NULL_OBJECT);
    }
  }
  //------------------------------------------------------------------
  public static java.util.Vector<Shape> readShapeSegments(DataInputStream is,
                                        double dx, double dy, boolean subBounds)
       throws IOException
  {
    java.util.Vector<Shape> shapeList = new java.util.Vector<Shape>();
    int typeFlag, size = is.readInt();
    // With subBounds every coordinate is shifted by (-dx, -dy), so with dx 10 and dy 5 a stored
    // point (12, 7) becomes (2, 2). Without subBounds, dx and dy are ignored.
    float bx = (float) (subBounds ? -dx : 0.0);
    float by = (float) (subBounds ? -dy : 0.0);

    for (int i = 0; i < size; i++)
    {
      typeFlag = is.readInt();
      // The switch has no default, so an unknown tag is passed over without reading any payload.
      switch (typeFlag)
      {
      case NULL_OBJECT:
        break;
      case LINE_2D:
        Line2D.Float line = new Line2D.Float();
        line.x1 = is.readFloat()+bx;
        line.y1 = is.readFloat()+by;
        line.x2 = is.readFloat()+bx;
        line.y2 = is.readFloat()+by;
        shapeList.add(line);
        break;
      case CUBIC_CURVE_2D:
        CubicCurve2D.Float curve = new CubicCurve2D.Float();
        curve.x1 = is.readFloat()+bx;
        curve.y1 = is.readFloat()+by;
        curve.ctrlx1 = is.readFloat()+bx;
        curve.ctrly1 = is.readFloat()+by;
        curve.ctrlx2 = is.readFloat()+bx;
        curve.ctrly2 = is.readFloat()+by;
        curve.x2 = is.readFloat()+bx;
        curve.y2 = is.readFloat()+by;
        shapeList.add(curve);
        break;
      case QUAD_CURVE_2D:
        QuadCurve2D.Float qcurve = new QuadCurve2D.Float();
        qcurve.x1 = is.readFloat()+bx;
        qcurve.y1 = is.readFloat()+by;
        qcurve.ctrlx = is.readFloat()+bx;
        qcurve.ctrly = is.readFloat()+by;
        qcurve.x2 = is.readFloat()+bx;
        qcurve.y2 = is.readFloat()+by;
        shapeList.add(qcurve);
        break;
      }
    }
    return shapeList;
  }
  //------------------------------------------------------------------
  public static boolean isLinesEqual(Line2D.Float l1, Line2D.Float l2)
  {
    // Endpoints are compared in order, so the same line with its endpoints swapped counts as
    // unequal.
    if (Math.abs(l1.x1-l2.x1) > ACCURACY) return false;
    if (Math.abs(l1.y1-l2.y1) > ACCURACY) return false;
    if (Math.abs(l1.x2-l2.x2) > ACCURACY) return false;
    if (Math.abs(l1.y2-l2.y2) > ACCURACY) return false;
    return true;
  }
  //------------------------------------------------------------------
  public static boolean isCubicCurvesEqual(CubicCurve2D.Float c1, CubicCurve2D.Float c2)
  {
    if (Math.abs(c1.x1-c2.x1) > ACCURACY) return false;
    if (Math.abs(c1.y1-c2.y1) > ACCURACY) return false;
    if (Math.abs(c1.ctrlx1-c2.ctrlx1) > ACCURACY) return false;
    if (Math.abs(c1.ctrly1-c2.ctrly1) > ACCURACY) return false;
    if (Math.abs(c1.ctrlx2-c2.ctrlx2) > ACCURACY) return false;
    if (Math.abs(c1.ctrly2-c2.ctrly2) > ACCURACY) return false;
    if (Math.abs(c1.x2-c2.x2) > ACCURACY) return false;
    if (Math.abs(c1.y2-c2.y2) > ACCURACY) return false;

    return true;
  }
  //------------------------------------------------------------------
  public static boolean isQuadCurvesEqual(QuadCurve2D.Float q1, QuadCurve2D.Float q2)
  {
    if (Math.abs(q1.x1-q2.x1) > ACCURACY) return false;
    if (Math.abs(q1.y1-q2.y1) > ACCURACY) return false;
    if (Math.abs(q1.ctrlx-q2.ctrlx) > ACCURACY) return false;
    if (Math.abs(q1.ctrly-q2.ctrly) > ACCURACY) return false;
    if (Math.abs(q1.x2-q2.x2) > ACCURACY) return false;
    if (Math.abs(q1.y2-q2.y2) > ACCURACY) return false;

    return true;
  }
  //------------------------------------------------------------------
  //***************************************************************
  //------------------------------------------------------------------
  public static char winAnsi2Unicode(char c)
  {
    // Chars up to 127 pass through unchanged. Above that the switch looks only at the low byte, so
    // 0x0180 also becomes 0x20AC; every other value is returned as is.
    if (c <= 127) return c;
    switch(c & 0xff)
    {
    case 0x80: c = 0x20AC; break; //004		0080		20AC		euro sign
    case 0x8A: c = 0x0160; break; //014		008A		0160		latin capital letter s with caron
    case 0x8C: c = 0x0152; break; //016		008C		0152		latin capital ligature oe
    case 0x9A: c = 0x0161; break; //012		009A		0161		latin small letter s with caron
    case 0x9C: c = 0x0153; break; //014		009C		0153		latin small ligature oe
    case 0x99: c = 0x2122; break; //068		0099		2122		trade mark sign
    default: break;
    }
    return c;
  }
  //------------------------------------------------------------------
  public static byte[] getArrayOfLowOrderBytes(String str)
  {
    byte[] result = new byte[str.length()];
    for (int i = 0; i < str.length(); i++)
    {
      // Only the low byte of each char is kept, so 0x20AC becomes 0xAC.
      result[i] = (byte)(str.charAt(i) & 0xFF);
    }
    return result;
  }

  /**
   * All four corners are transformed, and the axis-aligned box holding them is returned. For
   * example, rect (0,0,2,1) under a 90-degree rotation yields corners (0,0), (0,2), (-1,2) and
   * (-1,0), which give bounds (-1,0,1,2).
   */
  public static Rectangle2D.Double createTransformedBounds(AffineTransform at, Rectangle2D.Double rect)
  {
    // pt is reused as the output for every corner, because add reads its coordinates straight
    // away.
    Point2D.Double pt = new Point2D.Double();
    at.transform(new Point2D.Double(rect.x, rect.y), pt);
    // The box starts with zero size at the first corner; a default rectangle sits at the origin
    // and would pull (0,0) into the bounds.
    Rectangle2D.Double bounds =
        new Rectangle2D.Double(pt.x, pt.y, 0, 0);

    at.transform(new Point2D.Double(rect.x+rect.width, rect.y), pt);
    bounds.add(pt);

    at.transform(new Point2D.Double(rect.x+rect.width, rect.y+rect.height), pt);
    bounds.add(pt);

    at.transform(new Point2D.Double(rect.x, rect.y+rect.height), pt);
    bounds.add(pt);

    return bounds;
  }

  /**
   * This is the float version of createTransformedBounds, with the same corner-by-corner method.
   */
  public static Rectangle2D.Float createTransformedBoundsF(AffineTransform at, Rectangle2D.Float rect)
  {
    Point2D.Float pt = new Point2D.Float();
    at.transform(new Point2D.Float(rect.x, rect.y), pt);
    Rectangle2D.Float bounds =
        new Rectangle2D.Float(pt.x, pt.y, 0, 0);

    at.transform(new Point2D.Float(rect.x+rect.width, rect.y), pt);
    bounds.add(pt);

    at.transform(new Point2D.Float(rect.x+rect.width, rect.y+rect.height), pt);
    bounds.add(pt);

    at.transform(new Point2D.Float(rect.x, rect.y+rect.height), pt);
    bounds.add(pt);

    return bounds;
  }
}
