/*
 * Records an image drawn on a page as a comparable element. The constructor maps the image's pixel
 * corners through the render transform to get an axis-aligned X, Y, width and height, and keeps
 * the image, its hash, the transform and the clip for rendering. compare extends the base check
 * with width, height and image hash. writeElement and readImageElement store coordinates, width,
 * height and hash in that order, so a reread element has no PDFImage, transform or clip.
 */
package inet.elements;

import com.sun.pdfview.PDFImage;

import inet.i18n.Msg;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * @see PDFImage
 */
public class ImagePDF extends DrawableElementXY
{
    // used for comparing elements
    private double   width;
    private double   height;
    private PDFImage image;
    private long imageHash;

    private AffineTransform renderTransform;
    private Shape clip;

    /**
     * Used only by readImageElement, which fills every compared field from the stream.
     */
    private ImagePDF(int pageIndex)
    {
        super (pageIndex);
        // only needed for file IO
    }

    public ImagePDF(final PDFImage image, AffineTransform transform,
        Shape clip, int pageIndex)
    {
        super (pageIndex);
        // Copied first because the concatenate below changes the passed transform object, so
        // renderTransform keeps the transform as it was passed in.
        renderTransform = new AffineTransform(transform);
        this.clip = clip;
        // Maps pixel coordinates into the unit square with Y flipped: x becomes x/width and y
        // becomes 1 - y/height, so (0,0) goes to (0,1) and (width,height) to (1,0).
        AffineTransform t =
            new AffineTransform(1f / image.getWidth(), 0f, 0f,
                -1f / image.getHeight(), 0f, 1f);
        BufferedImage bufferedImage = image.getBufferedImage(image.getDecrypter());
        transform.concatenate(t);
        // Two corners transformed in place: rect[0..1] is the first, rect[2..3] the second. With
        // an identity render transform they become (0,1) and (1,0), giving a height of -1.
        final double[] rect =
            new double[]
            { 0, 0, bufferedImage.getWidth(), bufferedImage.getHeight() };
        transform.transform(rect, 0, rect, 0, 2);
        final Rectangle2D target =
            new Rectangle2D.Double(rect[0], rect[1], rect[2] - rect[0], rect[3]
                - rect[1]);

      // get bounds
      double _x = target.getX();
      double _y = target.getY();
      double _w = target.getWidth();
      double _h = target.getHeight();

      // Normalises a flipped box, e.g. x = 100 and w = -50 become x = 50 and w = 50; the identity
      // case above ends as y = 0, h = 1.
      if (_w < 0)
      {
        _x += _w;
        _w = -_w;
      }
      if (_h < 0)
      {
        _y += _h;
        _h = -_h;
      }

      setX(_x);
      setY(_y);
      width = _w;
      height = _h;
      this.image = image;
      imageHash = image.getImageHash();
    }

    public Shape getRenderClip()
    {
        return clip;
    }

    public AffineTransform getRenderTransform()
    {
        return renderTransform;
    }

    public double getWidth()
    {
        return width;
    }

    public double getHeight()
    {
        return height;
    }

    public PDFImage getPDFImage()
    {
        return image;
    }

    @Override
    public void printProperties ()
    {
      super.printProperties ();
      Logger.getRootLogger().debug("PDFImage: ");
      Logger.getRootLogger().debug("width: " + getWidth());
      Logger.getRootLogger().debug("height: " + getHeight());
      // An element read from a stream has no image, only its hash.
      if (image == null) {
        return;
      }
      Logger.getRootLogger().debug("ColorModel:");
      Logger.getRootLogger().debug(image.getColorModel());
      Logger.getRootLogger().debug("BitsPerComponent():");
      Logger.getRootLogger().debug(image.getBitsPerComponent() + "");
      Logger.getRootLogger().debug("PDFColorSpace:");
      Logger.getRootLogger().debug(image.getColorSpace());
      Logger.getRootLogger().debug(" image hash value :");
      Logger.getRootLogger().debug(String.valueOf(image.getImageHash()));
    }

    /**
     * Runs the base check first, so type and position must match before width, height and hash are
     * looked at.
     */
    @Override
    public boolean compare (DrawableElement toCompare, boolean debugOn)
    {
        boolean result = super.compare (toCompare, debugOn);
        if (!result)
        {
          return false;
        }
        else if (!(toCompare instanceof ImagePDF))
        {
          if (debugOn)
          {
            Logger.getRootLogger().debug (
                "incorrect type of reference element for PDF Image: " +
                    toCompare.getClass());
          }
          return false;
        }
        else
        {
          result = true;
        }
        ImagePDF imageToCompare = (ImagePDF) toCompare;
        if (Math.abs (width - imageToCompare.width) > ACCURACY)
        {
        	  if (!debugOn)
    		  {
    			  return false;
    		  }
          Logger.getRootLogger ().debug ("Different Widths: " + width + " and " + imageToCompare.width);
          result=false;
        }
        // This check decides by whether the root logger has debug enabled rather than by debugOn.
        if (Math.abs (height - imageToCompare.height) > ACCURACY)
        {
        	  if (!Logger.getRootLogger ().isDebugEnabled ())
    		  {
    			  return false;
    		  }
          Logger.getRootLogger ().debug ("Different Heights: " + height + " and " + imageToCompare.height);
          result=false;
        }
        // Differing hashes return false; if either hash is 0 the result is false, so two elements
        // without a hash never compare equal.
        if (imageHash!=0 && imageToCompare.imageHash!=0)
        {
            if (imageHash-imageToCompare.imageHash!=0)
            {
        	  return false;
            }
        }
        else
        {
            result = false;
        }
        return result;
    }
    /**
     * Reads in writeElement's order; the page index is not stored and stays 0.
     */
    public static ImagePDF readImageElement(DataInputStream in) throws IOException
    {
        ImagePDF element = new ImagePDF(0);
        element.setX(in.readDouble());
        element.setY(in.readDouble());
        element.width = in.readDouble();
        element.height = in.readDouble();
        element.imageHash = in.readLong();
        return element;
    }

    public void writeElement(DataOutputStream out) throws IOException
    {
        super.writeCoordinates(out);
        out.writeDouble(width);
        out.writeDouble(height);
        out.writeLong(imageHash);
    }
    @Override
    public Rectangle2D getBounds()
    {
        // Built fresh on each call from the stored X, Y, width and height.
        return new Rectangle2D.Double(getX(), getY(), width, height);
    }
    @Override
    public int getCompareHash()
    {
        return 2;
    }

    public ElementType getType()
    {
        return ElementType.Image;
    }

    @Override
    public String getLabel()
    {
      // Width and height are rounded to whole numbers and passed as arguments to the message
      // ElementType.Image.
      Rectangle2D rect = getBounds();
      String w = Long.toString (Math.round (rect.getWidth()));
      String h = Long.toString (Math.round (rect.getHeight()));

      return Msg.getMsg ("ElementType." + getType(), w, h);
    }
    @Override
    public void accept(ElementVisitor visitor)
    {
        visitor.visit(this);
    }
}
