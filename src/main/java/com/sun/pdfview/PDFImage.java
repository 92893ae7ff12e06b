/*
 * Reads an image's dictionary into fields when it is created, then turns its stream into an ARGB
 * BufferedImage on the first request and keeps that image. createImage resolves the size, bits per
 * component, colour space and decode ranges, plus any soft mask, explicit mask or colour key
 * array; it recurses for mask streams. getBufferedImage decodes once under the object's lock. JPEG
 * data goes through ImageIO, and other data is unpacked sample by sample and mapped through the
 * colour space. A soft or explicit mask is then scaled into the alpha channel, and getImageHash
 * and getColorModel both force that decode first.
 */
package com.sun.pdfview;

import com.sun.pdfview.colorspace.PDFColorSpace;

import inet.PDFDecrypter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * An image XObject or inline image: its size, samples, colour space, /Decode array, image mask,
 * soft mask and explicit or colour key mask.
 */
public class PDFImage {

    private static final Logger LOG = Logger.getLogger(PDFImage.class);

    private final PDFObject imageObj;
    private final PDFDecrypter decrypter;
    private final int width;
    private final int height;
    /**
     * Only createImage changes this default: it sets 1 for a stencil mask, or reads
     * /BitsPerComponent.
     */
    private int bpc = 8;
    private PDFColorSpace colorSpace;
    private float[] decode;
    private boolean imageMask;
    private PDFImage sMask;
    private PDFImage mask;
    private int[] colorKeyMask;
    private BufferedImage image;
    /**
     * Stays 0 until the first decode; hash() never returns 0, so a computed hash can be told apart
     * from no decode yet.
     */
    private long imageHash;

    private PDFImage(PDFObject imageObj, PDFDecrypter decrypter) throws IOException {
        this.imageObj = imageObj;
        this.decrypter = decrypter;
        // A missing /Width or /Height counts as 1.
        this.width = intValue(imageObj, "Width", 1);
        this.height = intValue(imageObj, "Height", 1);
    }

    /**
     * Reads an image XObject or the stream built from an inline image.
     */
    static PDFImage createImage(PDFObject imageObj, Map<String, PDFObject> resources, PDFDecrypter decrypter) throws IOException {
        PDFImage image = new PDFImage(imageObj, decrypter);
        PDFObject maskFlag = imageObj.getDictRef("ImageMask");
        image.imageMask = maskFlag != null && maskFlag.getBooleanValue();
        // A stencil mask is always read as 1-bit grey, whatever /BitsPerComponent or /ColorSpace
        // say.
        if (image.imageMask) {
            image.bpc = 1;
            image.colorSpace = PDFColorSpace.GRAY;
        } else {
            image.bpc = intValue(imageObj, "BitsPerComponent", 8);
            PDFObject cs = imageObj.getDictRef("ColorSpace");
            image.colorSpace = cs == null ? PDFColorSpace.GRAY : PDFColorSpace.getColorSpace(cs, resources);
        }
        PDFObject decodeObj = imageObj.getDictRef("Decode");
        if (decodeObj != null) {
            PDFObject[] values = decodeObj.getArray();
            image.decode = new float[values.length];
            for (int i = 0; i < values.length; i++) {
                image.decode[i] = values[i].getFloatValue();
            }
        } else {
            // Without /Decode the colour space supplies the ranges for this bit depth, so decode
            // always holds min/max pairs that decodeSamples can index.
            image.decode = image.colorSpace.getDefaultDecode(image.bpc);
        }
        PDFObject sMaskObj = imageObj.getDictRef("SMask");
        // A soft mask is used only when it is a stream; it is read as an image in its own right
        // and becomes the alpha source in decode().
        if (sMaskObj != null && sMaskObj.getType() == PDFObject.STREAM) {
            image.sMask = createImage(sMaskObj, resources, decrypter);
        }
        PDFObject maskObj = imageObj.getDictRef("Mask");
        if (maskObj != null && maskObj.getType() == PDFObject.STREAM) {
            image.mask = createImage(maskObj, resources, decrypter);
        } else if (maskObj != null && maskObj.getType() == PDFObject.ARRAY) {
            PDFObject[] ranges = maskObj.getArray();
            image.colorKeyMask = new int[ranges.length];
            for (int i = 0; i < ranges.length; i++) {
                image.colorKeyMask[i] = ranges[i].getIntValue();
            }
        }
        return image;
    }

    private static int intValue(PDFObject obj, String key, int defaultValue) throws IOException {
        PDFObject value = obj.getDictRef(key);
        return value == null ? defaultValue : value.getIntValue();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public PDFDecrypter getDecrypter() {
        return decrypter;
    }

    /** Whether this is a stencil mask, painted with the fill paint. */
    boolean isImageMask() {
        return imageMask;
    }

    /**
     * The decoded image, in ARGB; a stencil mask comes back black where it paints and transparent
     * elsewhere. An image that cannot be decoded is logged and comes back transparent.
     */
    public synchronized BufferedImage getBufferedImage(PDFDecrypter decrypter) {
        // The first call decodes and caches; later calls return the same image, and the lock makes
        // concurrent callers share one decode.
        if (image == null) {
            try {
                image = decode(decrypter);
            } catch (Exception e) {
                LOG.error("Cannot decode image: " + e.getMessage());
                // A failed decode still yields an all-transparent image of the declared size (at
                // least 1x1), so callers always get a usable image.
                image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
            }
            imageHash = hash(image);
        }
        return image;
    }

    private BufferedImage decode(PDFDecrypter decrypter) throws IOException {
        // The stream is decrypted under the image's own object reference; DCT data comes back
        // still JPEG-encoded for ImageIO.
        byte[] data = imageObj.getStream(imageObj.getRefValue(), decrypter);
        BufferedImage result;
        if (PDFDecoder.isDCT(imageObj)) {
            BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(data));
            if (jpeg == null) {
                throw new IOException("Unreadable JPEG data");
            }
            // The JPEG is redrawn onto an ARGB image so applyAlpha can write an alpha channel;
            // this image takes the JPEG's size, not /Width and /Height.
            result = new BufferedImage(jpeg.getWidth(), jpeg.getHeight(), BufferedImage.TYPE_INT_ARGB);
            result.getGraphics().drawImage(jpeg, 0, 0, null);
        } else {
            result = decodeSamples(data);
        }
        // A soft mask takes precedence over an explicit mask; the soft mask uses its grey level,
        // the explicit mask its painted area.
        if (sMask != null) {
            applyAlpha(result, sMask.getBufferedImage(decrypter), false);
        } else if (mask != null) {
            applyAlpha(result, mask.getBufferedImage(decrypter), true);
        }
        return result;
    }

    private BufferedImage decodeSamples(byte[] data) {
        int n = colorSpace.getNumComponents();
        int rowBits = width * n * bpc;
        // Each row is padded to whole bytes; for example, 3 one-bit grey samples need 3 bits and
        // so take 1 byte per row.
        int rowBytes = (rowBits + 7) / 8;
        int maxValue = (1 << bpc) - 1;
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Caches the ARGB of each distinct sample combination, so the colour space conversion runs
        // once per colour rather than once per pixel.
        Map<Long, Integer> colors = new HashMap<Long, Integer>();
        int[] samples = new int[n];
        float[] components = new float[n];
        for (int y = 0; y < height; y++) {
            int rowStart = y * rowBytes;
            for (int x = 0; x < width; x++) {
                long key = 0;
                boolean keyed = colorKeyMask != null;
                for (int c = 0; c < n; c++) {
                    int bit = (x * n + c) * bpc;
                    samples[c] = sample(data, rowStart, bit, bpc);
                    // Packs the samples in base maxValue+1 to form the cache key; with 8-bit RGB
                    // samples (1, 2, 3) the key is 1*65536 + 2*256 + 3.
                    key = key * (maxValue + 1) + samples[c];
                    if (keyed) {
                        // keyed stays true only while each component so far lies inside its range;
                        // with mask [0,10,0,10,0,10], RGB (5,5,5) is transparent but (5,20,5) is
                        // not.
                        keyed = 2 * c + 1 < colorKeyMask.length && samples[c] >= colorKeyMask[2 * c]
                                && samples[c] <= colorKeyMask[2 * c + 1];
                    }
                }
                int argb;
                if (imageMask) {
                    // With one bit, maxValue is 1, so no division is needed; with /Decode [1 0],
                    // sample 1 gives 0 and paints black, and sample 0 stays transparent.
                    float value = decode[0] + samples[0] * (decode[1] - decode[0]);
                    argb = value < 0.5f ? 0xff000000 : 0;
                } else if (keyed) {
                    argb = 0;
                } else {
                    Integer known = colors.get(key);
                    if (known == null) {
                        for (int c = 0; c < n; c++) {
                            float dmin = decode[2 * c];
                            float dmax = decode[2 * c + 1];
                            // Maps the sample linearly onto its decode range; with 8 bits and [0
                            // 1], sample 255 gives 1.0 and sample 51 gives 0.2.
                            components[c] = dmin + samples[c] * (dmax - dmin) / maxValue;
                        }
                        float[] rgb = colorSpace.toRGB(components);
                        // Colour components are clamped to 0..1, and the resulting pixel is fully
                        // opaque.
                        known = Integer.valueOf(new Color(clamp(rgb[0]), clamp(rgb[1]), clamp(rgb[2])).getRGB());
                        colors.put(key, known);
                    }
                    argb = known.intValue();
                }
                result.setRGB(x, y, argb);
            }
        }
        return result;
    }

    private static float clamp(float value) {
        return value < 0 ? 0 : value > 1 ? 1 : value;
    }

    /** The sample of bpc bits at bit of the row; 16-bit samples are cut to their high byte. */
    private static int sample(byte[] data, int rowStart, int bit, int bpc) {
        int index = rowStart + bit / 8;
        // Data shorter than the rows need reads as 0 samples rather than failing.
        if (index >= data.length) {
            return 0;
        }
        switch (bpc) {
        case 8:
            return data[index] & 0xff;
        case 16:
            // Reads two bytes, high byte first, giving 0..65535 to match maxValue for 16 bits; it
            // gives 0 when the second byte is past the end.
            return index + 1 < data.length ? ((data[index] & 0xff) << 8 | (data[index + 1] & 0xff)) : 0;
        default:
            // Samples are packed from the high bit down; with 4 bits, the sample at bit offset 0
            // shifts by 4 and the sample at offset 4 shifts by 0.
            int shift = 8 - bpc - bit % 8;
            return (data[index] >> shift) & ((1 << bpc) - 1);
        }
    }

    /**
     * Takes the alpha of image from a soft mask (its grey level) or an explicit mask (its painted
     * area), each scaled to the image's size.
     */
    private static void applyAlpha(BufferedImage image, BufferedImage alpha, boolean stencil) {
        for (int y = 0; y < image.getHeight(); y++) {
            // Nearest-neighbour scaling: with a 100-pixel image and a 50-pixel mask, image column
            // x reads mask column x/2.
            int ay = y * alpha.getHeight() / image.getHeight();
            for (int x = 0; x < image.getWidth(); x++) {
                int ax = x * alpha.getWidth() / image.getWidth();
                int a = alpha.getRGB(ax, ay);
                int level = stencil ? (a >>> 24) : (a & 0xff);
                int argb = image.getRGB(x, y);
                // The image's alpha is scaled by the level; opaque 255 with level 128 becomes
                // 255*128/255 = 128.
                int combined = ((argb >>> 24) * level / 255) << 24;
                image.setRGB(x, y, combined | (argb & 0xffffff));
            }
        }
    }

    private static long hash(BufferedImage image) {
        long h = 0xcbf29ce484222325L;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                h ^= image.getRGB(x, y);
                h *= 0x100000001b3L;
            }
        }
        // Maps 0 to 1, so a computed hash is never 0.
        return h == 0 ? 1 : h;
    }

    /** A hash of the decoded samples, equal for equal images. */
    public long getImageHash() {
        // Forces the decode, because imageHash is only set there.
        getBufferedImage(decrypter);
        return imageHash;
    }

    public ColorModel getColorModel() {
        // Every decode path builds TYPE_INT_ARGB, so this is that model and not one derived from
        // the PDF colour space.
        return getBufferedImage(decrypter).getColorModel();
    }

    public int getBitsPerComponent() {
        return bpc;
    }

    /** The image's colour space. */
    public Object getColorSpace() {
        return colorSpace;
    }
}
