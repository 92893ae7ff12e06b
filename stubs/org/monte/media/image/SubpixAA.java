/*
 * Stand-in for the sub-pixel anti-aliasing engine of the Monte Media library, which no registry
 * serves. It reduces an image rendered at three times the view's width
 * (or height) to the view, each sub-pixel column (or row) feeding one colour channel.
 */
package org.monte.media.image;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

public class SubpixAA {

    public SubpixAA() {
    }

    /**
     * The size of the source image needed for a view of width x height with the given text
     * anti-aliasing hint.
     */
    public static Dimension getSourceDimension(int width, int height, Object aaHint) {
        if (aaHint == RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB
                || aaHint == RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR) {
            return new Dimension(width * 3, height);
        }
        if (aaHint == RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB
                || aaHint == RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR) {
            return new Dimension(width, height * 3);
        }
        return new Dimension(width, height);
    }

    /**
     * Draws img, reduced to width x height, at x, y.
     */
    public void drawAA(Graphics2D g, BufferedImage img, int x, int y, int width, int height,
            Object aaHint, ImageObserver observer) {
        Dimension source = getSourceDimension(1, 1, aaHint);
        if (source.width == 1 && source.height == 1) {
            g.drawImage(img, x, y, width, height, observer);
            return;
        }
        boolean bgr = aaHint == RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR
                || aaHint == RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR;
        int w = Math.min(width, img.getWidth() / source.width);
        int h = Math.min(height, img.getHeight() / source.height);
        if (w <= 0 || h <= 0) {
            return;
        }
        BufferedImage view = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int rgb = 0;
                for (int k = 0; k < 3; k++) {
                    int sx = i * source.width + (source.width == 3 ? k : 0);
                    int sy = j * source.height + (source.height == 3 ? k : 0);
                    // channel k of the view pixel: red, green, blue (reversed for BGR panels)
                    int shift = 16 - 8 * (bgr ? 2 - k : k);
                    rgb |= ((img.getRGB(sx, sy) >> shift) & 0xff) << shift;
                }
                view.setRGB(i, j, rgb);
            }
        }
        g.drawImage(view, x, y, observer);
    }
}
