/*
 * Holds one TrueType simple glyph that is built point by point. addContour records where each
 * contour starts in the point list, and addPoint appends a point and widens the inherited bounds.
 * done drops a final point that repeats the first one. toByteBuffer then writes the contour end
 * indices, an empty instruction block, one flag byte per point, and delta-encoded x and y
 * coordinates, in the byte count that getLength reports.
 */
package com.sun.pdfview.font.ttf.glyph;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plain ordinary Simple glyph
 * 
 */
public class GlyfSimpleDyn extends Glyf {
    public static class TTFPoint {
        private int x, y;
        private boolean onCurve;

        public TTFPoint(int x, int y, boolean onCurve) {
            this.x = x;
            this.y = y;
            this.onCurve = onCurve;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public boolean isOnCurve() {
            return onCurve;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TTFPoint)) {
                return false;
            }
            TTFPoint p = (TTFPoint) o;
            return p.x == x && p.y == y && p.onCurve == onCurve;
        }

        @Override
        public String toString() {
            return "(" + x + ", " + y + (onCurve? "" : ", noc") + ")";
        }
    }

    private final double advanceWidth;
    private List<TTFPoint> points = new ArrayList<TTFPoint>();
    private List<Integer> contourOffsets = new ArrayList<Integer>();

    public GlyfSimpleDyn(double advanceWidth) {
        this.advanceWidth = advanceWidth;
        // The bounds start inverted, so the first addPoint sets both min and max to that point.
        setMaxX(Short.MIN_VALUE);
        setMaxY(Short.MIN_VALUE);
        setMinX(Short.MAX_VALUE);
        setMinY(Short.MAX_VALUE);
    }

    public void addContour() {
        // Stores the index the next point will take, so the contour begins at the current point
        // count.
        contourOffsets.add(points.size());
    }

    public void addPoint(int x, int y, boolean onCurve) {
        points.add(new TTFPoint(x, y, onCurve));
        if (x < getMinX()) {
            setMinX((short) x);
        }
        if (x > getMaxX()) {
            setMaxX((short) x);
        }
        if (y < getMinY()) {
            setMinY((short) y);
        }
        if (y > getMaxY()) {
            setMaxY((short) y);
        }
    }

    public double getAdvanceWidth() {
        return advanceWidth;
    }

    public int getNumPoints() {
        return points.size();
    }

    @Override
    public short getNumContours() {
        return (short) contourOffsets.size();
    }

    @Override
    public ByteBuffer toByteBuffer() {
        ByteBuffer bb = super.toByteBuffer();

        int numContours = contourOffsets.size();

        // Each stored offset is where a contour starts, so offset i minus 1 is the last point of
        // contour i-1. With offsets [0, 4] and 7 points, this writes 3 and the line below writes
        // 6. A glyph without contours has no end index.
        for (int i = 1; i < numContours; i++) {
            bb.putShort((short) (contourOffsets.get(i) - 1));
        }

        if (numContours > 0) {
            bb.putShort((short) (points.size()-1));
        }
        // A zero instruction length means no instruction bytes follow.
        bb.putShort((short) 0); // no instructions

        for (TTFPoint p : points) {
            // Flag 1 marks on-curve. Each point gets its own flag byte with no repeat packing,
            // which is why getLength counts 5 bytes per point: one flag and two shorts.
            bb.put((byte) (p.onCurve? 1 : 0));
        }

        int x = 0;
        for (TTFPoint p : points) {
            // Each coordinate is relative to the previous point, and the first is relative to 0.
            // Points at x 10 then 30 write 10 then 20.
            bb.putShort((short)(p.x - x));
            x = p.x;
        }
        int  y = 0;
        for (TTFPoint p : points) {
            bb.putShort((short)(p.y - y));
            y = p.y;
        }
        // A remaining count of zero means these writes filled the buffer exactly.
        assert(bb.remaining() == 0);
        return bb;
    }

    @Override
    public short getLength() {
        return (short) (super.getLength() + 2 /* no instructions */ + 2*getNumContours() + 5*getNumPoints());
    }

    @Override
    public String toString() {
        return super.toString() + " advance:" + advanceWidth + "\n\t\tPoints: " + Arrays.toString(points.toArray());
    }

    public void done() {
        if (points.size() <= 1) {
            return;
        }
        // Only the last point is compared, and only against the first point of the whole glyph.
        // The last point is dropped on a match because TrueType contours close implicitly.
        if (points.size() > 1 && points.get(0).equals(points.get(points.size()-1))) {
            points.remove(points.size()-1);
        }
    }
}
