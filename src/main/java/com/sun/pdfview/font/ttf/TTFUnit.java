package com.sun.pdfview.font.ttf;

/**
 * Font units of the fonts written here: 4096 per em.
 */
public class TTFUnit {

    public static final int UNITS_PER_EM = 4096;

    /** An em fraction in font units, clamped to a short. */
    public static short toUnits(double value) {
        // 0.5 em gives 2048 units; beyond about 8 em the value is clamped to a short.
        long units = Math.round(value * UNITS_PER_EM);
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, units));
    }
}
