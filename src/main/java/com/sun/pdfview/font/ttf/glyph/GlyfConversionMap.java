package com.sun.pdfview.font.ttf.glyph;

import com.sun.pdfview.font.ttf.TTFUnit;
import com.sun.pdfview.font.util.CubicBezierCurve;
import com.sun.pdfview.font.util.QuadraticBezierCurve;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * TTF glyphs conversion from Java GeneralPath.
 * Beware, this class is mutable and state-full.
 */
public class GlyfConversionMap {
    private static final double CUBIC_TO_QUADRATIC_BEZIER_APX_MAX_ERROR = 100.0E-9;
    private Map<Character, GlyfSimpleDyn> glyphMap = new TreeMap<>();

    private int hashCode;

    //------------------
    // Data required for head table creation ..
    private int minX = Integer.MAX_VALUE;
    private int minY = Integer.MAX_VALUE;
    private int maxX = Integer.MIN_VALUE;
    private int maxY = Integer.MIN_VALUE;
    private double maxAdvanceWidth = 0;
    private int maxContourNum = 1;
    private int maxPointNum = 1;
    private int unitsPerEm = TTFUnit.UNITS_PER_EM;

    private double xPrev, yPrev;

    private boolean onlyEmptyGlyphs = true;

    public void add(char ch, GeneralPath glyphPath, double advanceWidth) {
        PathIterator pathIterator = glyphPath.getPathIterator(null);

        if (advanceWidth > maxAdvanceWidth) {
            maxAdvanceWidth = advanceWidth;
        }

        hashCode = (hashCode*31) + ch;

        GlyfSimpleDyn glyph = new GlyfSimpleDyn(advanceWidth);

        double[] coords = new double[6];

        for (; !pathIterator.isDone(); pathIterator.next()) {
            int type = pathIterator.currentSegment(coords);

            hashCode = (hashCode*31) + type;
            hashCode = (hashCode*31) + ((int) (10000.0 * coords[0]));
            hashCode = (hashCode*31) + ((int) (10000.0 * coords[1]));

            switch (type) {
                case PathIterator.SEG_MOVETO:
                    glyph.addContour();
                    addPoint(glyph, coords[0], coords[1], true);
                    break;
                case PathIterator.SEG_LINETO:
                    addPoint(glyph, coords[0], coords[1], true);
                    break;
                case PathIterator.SEG_QUADTO: {
                    addPoint(glyph, coords[0], coords[1], false);
                    addPoint(glyph, coords[2], coords[3], true);
                    break;
                }
                case PathIterator.SEG_CUBICTO: {
                    CubicBezierCurve cbc = new CubicBezierCurve(xPrev, yPrev, coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
                    List<QuadraticBezierCurve> qbcs = cbc.toListOfQuadraticApproximation(CUBIC_TO_QUADRATIC_BEZIER_APX_MAX_ERROR);
                    for (QuadraticBezierCurve qbc : qbcs) {
                        double[] x = qbc.getX();
                        double[] y = qbc.getY();
                        addPoint(glyph, x[1], y[1], false);
                        addPoint(glyph, x[2], y[2], true);
                    }
                    break;
                }
                case PathIterator.SEG_CLOSE:
                    break;
                default:
                    Logger.getRootLogger().error("Unsupported path command " + type);
            }
        }

        if (glyph.getNumContours() == 0) {
            glyph.addContour();
            addPoint(glyph, 0, 0, true);
        } else {
            onlyEmptyGlyphs = false;
        }

        if (!glyphMap.containsKey(ch)) {
            glyph.done();
            if (glyph.getNumContours() > maxContourNum) {
                maxContourNum = glyph.getNumContours();
            }
            if (glyph.getNumPoints() > maxPointNum) {
                maxPointNum = glyph.getNumPoints();
            }
            glyphMap.put(ch, glyph);
        }
    }

    private void addPoint(GlyfSimpleDyn glyph, double x, double y, boolean onCurve) {
        short xs = toUnits(x);
        short ys = toUnits(y);
        glyph.addPoint(xs, ys, onCurve);
        if (onCurve) {
            if (xs < minX) {
                minX = xs;
            }
            if (xs > maxX) {
                maxX = xs;
            }
            if (ys < minY) {
                minY = ys;
            }
            if (ys > maxY) {
                maxY = ys;
            }
        }
        xPrev = x;
        yPrev = y;
    }

    public int getHashCode() {
        return hashCode;
    }

    public boolean ensureMissingCharExists() {
        if (glyphMap.get('\0') == null) {
            double missingCharAdvanceWidth = 0.25 * maxAdvanceWidth;

            GlyfSimpleDyn glyph = new GlyfSimpleDyn(missingCharAdvanceWidth);

            glyph.addContour();
            addPoint(glyph, 0, 0, true);

            glyphMap.put('\0', glyph);
            return true;
        }
        if (onlyEmptyGlyphs) {
            for (char ch = '\u0000'; ch < 256; ch++) {
                if (!glyphMap.containsKey(ch)) {
                    GlyfSimpleDyn glyph = new GlyfSimpleDyn(1.0);
                    glyph.addContour();
                    addPoint(glyph, 0, 0, true);
                    addPoint(glyph, 1, 0, true);
                    addPoint(glyph, 1, 1, true);
                    addPoint(glyph, 0, 1, true);
                    glyph.done();
                    maxPointNum = Math.max(maxPointNum, glyph.getNumPoints());
                    glyphMap.put(ch, glyph);
                    return true;
                }
            }
        }
        return false;
    }

    public Set<Map.Entry<Character, GlyfSimpleDyn>> entrySet() {
        return glyphMap.entrySet();
    }

    public int getXMax() {
        return maxX == minX ? maxX + 1 : maxX;
    }

    public int getYMax() {
        return maxY == minY ? maxY + 1 : maxY;
    }

    public int getXMin() {
       return minX;
    }

    public int getYMin() {
       return minY;
    }

    public double getMaxAdvanceWidth() {
        return maxAdvanceWidth;
    }

    public int getMaxContourNum() {
        return maxContourNum;
    }

    public int getMaxPointNum() {
        return maxPointNum;
    }

    public int size() {
        return glyphMap.size();
    }

    private short toUnits(double val) {
        return (short) (Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, val * unitsPerEm)));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Character, GlyfSimpleDyn> entry : entrySet()) {
            sb.append("Char \'" + entry.getKey() + "\' (" + ((int)(entry.getKey())) + ") = " + entry.getValue() + "\n");
        }
        return sb.toString();
    }
}
