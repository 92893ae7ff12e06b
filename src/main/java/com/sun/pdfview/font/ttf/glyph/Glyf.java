package com.sun.pdfview.font.ttf.glyph;

import java.nio.ByteBuffer;

/**
 * One glyph of a TrueType glyf table: the header with contour count and bounds. Subclasses add
 * the outline data after it.
 */
public class Glyf {

    /**
     * Bounds are in font units.
     */
    private short minX;
    private short minY;
    private short maxX;
    private short maxY;

    public Glyf() {
    }

    /**
     * The base glyph reports no contours; subclasses with outlines override this.
     */
    public short getNumContours() {
        return 0;
    }

    /**
     * A buffer of {@link #getLength()} bytes holding the header, positioned after it.
     */
    public ByteBuffer toByteBuffer() {
        // getLength is overridden by subclasses, so this one buffer also holds their outline data.
        ByteBuffer buf = ByteBuffer.allocate(getLength());
        buf.putShort(getNumContours());
        buf.putShort(minX);
        buf.putShort(minY);
        buf.putShort(maxX);
        buf.putShort(maxY);
        return buf;
    }

    /** The length of the header: contour count and four bounds. */
    public short getLength() {
        return 10;
    }

    public short getMinX() {
        return minX;
    }

    public short getMinY() {
        return minY;
    }

    public short getMaxX() {
        return maxX;
    }

    public short getMaxY() {
        return maxY;
    }

    public void setMinX(short v) {
        minX = v;
    }

    public void setMinY(short v) {
        minY = v;
    }

    public void setMaxX(short v) {
        maxX = v;
    }

    public void setMaxY(short v) {
        maxY = v;
    }

    @Override
    public String toString() {
        return "contours: " + getNumContours() + " bounds: " + minX + "," + minY + " " + maxX + "," + maxY;
    }
}
