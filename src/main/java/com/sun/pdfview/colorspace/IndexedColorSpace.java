package com.sun.pdfview.colorspace;

import com.sun.pdfview.PDFObject;

import java.io.IOException;

/**
 * An Indexed colour space: one component, an index into a table of colours of a base space.
 */
public class IndexedColorSpace extends PDFColorSpace {

    private final int count;
    /** The RGB values of each table entry. */
    private final float[][] table;

    IndexedColorSpace(PDFColorSpace base, int hival, PDFObject lookup) throws IOException {
        super(null);
        // hival is the highest index, so 255 gives 256 entries.
        this.count = hival + 1;
        byte[] bytes;
        if (lookup.getType() == PDFObject.STRING) {
            String s = lookup.getStringValue();
            bytes = new byte[s.length()];
            for (int i = 0; i < bytes.length; i++) {
                // Each string char carries one byte; the cast keeps its low 8 bits.
                bytes[i] = (byte) s.charAt(i);
            }
        } else {
            bytes = lookup.getStream();
        }
        int n = base.getNumComponents();
        // each byte spans the range of its component in the base space
        float[] range = base.getDefaultDecode(8);
        table = new float[count][];
        for (int i = 0; i < count; i++) {
            float[] components = new float[n];
            for (int j = 0; j < n; j++) {
                // Entries are packed n bytes each; components whose byte lies past the end of the
                // table are 0.
                int index = i * n + j;
                components[j] = index < bytes.length
                        ? range[2 * j] + (bytes[index] & 0xff) * (range[2 * j + 1] - range[2 * j]) / 255f : 0;
            }
            // The RGB values are computed once here, so toRGB is only a table lookup.
            table[i] = base.toRGB(components);
        }
    }

    @Override
    public int getNumComponents() {
        return 1;
    }

    @Override
    public float[] toRGB(float[] components) {
        // The index is rounded and clamped, so any value outside the table uses the first or last
        // entry.
        int index = Math.max(0, Math.min(count - 1, Math.round(components[0])));
        return table[index];
    }

    /** Samples are indexes: 0 to 2^bpc - 1. */
    @Override
    public float[] getDefaultDecode(int bpc) {
        // For bpc 8 this gives 0 to 255, so decoded samples are the raw indexes.
        return new float[] { 0, (1 << bpc) - 1 };
    }
}
