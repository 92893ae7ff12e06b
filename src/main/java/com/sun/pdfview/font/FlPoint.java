/*
 * Holds a mutable float point plus an open flag; reset restores all three fields for reuse.
 */
package com.sun.pdfview.font;

/**
 * Point class to store some flags
 */
public class FlPoint {

    public float x = 0;
    public float y = 0;
    public boolean open = false;

    public final void reset() {
        x = 0;
        y = 0;
        open = false;
    }

    @Override
    public String toString() {
        // Prints only the coordinates as x/y, without the open flag.
        return x + "/" + y;
    }
}
