package com.sun.pdfview.font;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

/**
 * Outlines of a Java font, for a font whose program is not embedded: the glyph of a code is the
 * one of its Unicode char (from the glyph name, else the code itself).
 */
class JavaFontOutlines implements OutlineSource {

    /**
     * No transform, no antialiasing and fractional metrics. Fractional metrics keep advances of
     * these size-1 fonts from rounding to whole pixels, which would give 0 or 1.
     */
    static final FontRenderContext FRC = new FontRenderContext(null, false, true);

    private final Font font;

    /**
     * @param font a font of size 1
     */
    JavaFontOutlines(Font font) {
        this.font = font;
    }

    /**
     * The logical Java font for a font without a program: Monospaced for fixed pitch, Serif for
     * serif, else SansSerif, in the style of the descriptor. Without flags (no descriptor) the
     * standard 14 names give them: Courier is fixed pitch, Times and Symbol are serif.
     */
    static Font logicalFont(PDFFontDescriptor descriptor, String baseFont) {
        int flags = descriptor.getFlags();
        if (flags == 0 && baseFont != null) {
            // A missing '+' gives index -1 and so keeps the whole name. "ABCDEF+Courier" gives
            // "Courier".
            String name = baseFont.substring(baseFont.indexOf('+') + 1);
            if (name.startsWith("Courier")) {
                flags = PDFFontDescriptor.FIXED_PITCH;
            } else if (name.startsWith("Times") || name.startsWith("Symbol")) {
                flags = PDFFontDescriptor.SERIF;
            }
        }
        String family;
        if ((flags & PDFFontDescriptor.FIXED_PITCH) != 0) {
            family = Font.MONOSPACED;
        } else if ((flags & PDFFontDescriptor.SERIF) != 0) {
            family = Font.SERIF;
        } else {
            family = Font.SANS_SERIF;
        }
        // Size 1 matches the unit-em outlines and widths the other methods return.
        return new Font(family, descriptor.calculateStyle(), 1);
    }

    Font getFont() {
        return font;
    }

    private GlyphVector glyph(char code, String glyphName) {
        Character c = AdobeCharNames.getCharBasedOnAdobeName(glyphName);
        // A null or unknown name falls back to the code's own char.
        return font.createGlyphVector(FRC, new char[] { c != null ? c.charValue() : code });
    }

    /** The glyph of the name's char, else of the code; null for a name the glyph list lacks. */
    @Override
    public GeneralPath getOutline(char code, String glyphName) {
        // A given name with no glyph-list char yields no outline rather than the code's glyph.
        // getWidth still measures the code in that case.
        if (glyphName != null && AdobeCharNames.getCharBasedOnAdobeName(glyphName) == null) {
            return null;
        }
        GeneralPath path = new GeneralPath(glyph(code, glyphName).getGlyphOutline(0));
        // Java glyph outlines have y growing downward, so they are flipped to y up.
        path.transform(AffineTransform.getScaleInstance(1, -1));
        return path;
    }

    @Override
    public float getWidth(char code, String glyphName) {
        return glyph(code, glyphName).getGlyphMetrics(0).getAdvanceX();
    }

    @Override
    public String[] getEncoding() {
        return null;
    }
}
