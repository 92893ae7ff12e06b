package com.sun.pdfview.font;

import inet.PDFFontToUnicodeMap;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A simple TrueType or Type 1 font.
 *
 * The font is looked up by name among the AWT Fonts
 * available on the system.
 */
public class TTFBasedFont extends PDFFont {

    /**
     * Outlines and widths are taken at size 1, so they come out in units of the font size and the
     * renderer scales them.
     */
    private static final int FONT_SIZE = 1;
    private static final TTFBasedFont NULL_FONT = new TTFBasedFont(null, null);
    private static final Object CACHE_LOCK = new Object();
    private static Map<String, TTFBasedFont> fontcache = new HashMap<>();
    /**
     * unlike in a PDFFont, the underlying representation of this font
     * in an AWT Font, which can be used directly
     */
    private Font awtFont;
    /**
     * the style of the current font
     */
    private int fontStyle = 0;

    /**
     * uses the class's static getTTBasedFont method
     */
    private TTFBasedFont(@Nonnull final String baseFont, @Nonnull final PDFFontDescriptor fontDesc){
        super(baseFont, fontDesc);
    }

    /**
     * get a new cached TrueType or Type1 font based on the given base font name 
     * and font flags
     */
    @Nullable
    static TTFBasedFont getTTBasedFont(@Nonnull String baseFont, @Nonnull PDFFontDescriptor fontDesc){
        // fix up the font name
        baseFont = baseFont.replace("#20", " ");

        // compute the AWT style from the font flags
        int style = fontDesc.calculateStyle();

        // cache key contains the base font and the style
        String key = baseFont + '~' + style;

        // All cache reads and writes happen under this one lock, so the lookup, the AWT font
        // probing and the insert form a single step and two threads cannot both build the same
        // entry.
        synchronized (CACHE_LOCK) {
            TTFBasedFont font = fontcache.get(key);

            if (font != null) {
                // return our font based in the cached version

                if (font.equals(NULL_FONT)){
                    return null;
                }
                // A cache hit returns a fresh copy rather than the cached object, so per-font
                // state set on the result never reaches the shared entry.
                TTFBasedFont fnt =  new TTFBasedFont(font.getBaseFont(), font.getDescriptor());

                fnt.awtFont = font.awtFont;
                fnt.fontStyle = font.fontStyle;
                fnt.setParent(font.getParent());
                fnt.setExtraCharacters(font.getExtraCharacters());
                fnt.setSubtype(font.getSubtype());
                fnt.setFontGenerationListener(font.getFontGenerationListener());
                fnt.setEncoding(font.getEncoding());

                // Glyphs cached so far are copied into the new instance, so they are reused
                // without being outlined again; later additions to either map are not shared.
                Map cachedGlyphs = font.getGlyphCache();
                if (cachedGlyphs.size() > 0){
                    fnt.getGlyphCache().putAll(cachedGlyphs);
                }

                return fnt;
            }

            // AWT substitutes a fallback font for unknown names, so the returned name is compared
            // to the request; each retry changes the name, e.g. "Arial,Bold" becomes "Arial Bold",
            // then "TimesNewRoman" becomes "Times New Roman".
            Font test = new Font(baseFont, style, FONT_SIZE);
            if (!test.getFontName().equals(baseFont)) {
                baseFont = baseFont.replace(',', ' ').trim();
                test = new Font(baseFont, style, FONT_SIZE);
            }
            if (!test.getFontName().equals(baseFont)) {
                baseFont = baseFont.replaceAll("([A-Z][a-z])", " $1").trim();
                test = new Font(baseFont, style, FONT_SIZE);
            }

            // be sure the font we got was the one we asked for
            if (!test.getFontName().equals(baseFont)) {
                // A name that AWT cannot match is cached as NULL_FONT, so later requests for the
                // same key return null without probing the system fonts again.
                fontcache.put(key, NULL_FONT);
                return null;
            }

            // create our font and cache it
            TTFBasedFont newFont = new TTFBasedFont(baseFont, fontDesc);
            newFont.awtFont = test;
            newFont.fontStyle = style;
            fontcache.put(key, newFont);

            return newFont;
        }
    }

    /**
     * get the Glyph associated with the given Character. 
     * If a glyph name is given and known, the character it names
     * is used for the outline
     */
    @Override
    public PDFGlyph getGlyph(char src, String glyphName, boolean vertical) {
        final FontRenderContext context = new FontRenderContext(
                null,
                false,  // no anti-aliasing
                true  // use fractional metrics
        );

        // get the shape outline

        char glyphUnicode = src;
        // A known glyph name takes priority over the code, so the outline follows the named
        // character; the PDFGlyph still records the original code.
        if (glyphName != null) {
            Character c = AdobeCharNames.getCharBasedOnAdobeName(glyphName);
            if (c != null) {
                glyphUnicode = c;
            }
        }

        String text = Character.toString(glyphUnicode);
        TextLayout layout = new TextLayout(text, getAWTFont(), context);

        Shape theShape = layout.getOutline(null);
        // get the transform to flip to Java coordinates
        Shape flip = AffineTransform.getScaleInstance(1, -1.0).createTransformedShape(theShape);

        GeneralPath path = new GeneralPath(flip);

        // get the advance width
        float w = (float)(getAWTFont().getStringBounds(text, context).getWidth());

        // Dividing by FONT_SIZE keeps the advance width per unit of font size if the probe size is
        // ever changed from 1.
        Point2D.Float widthVector = new Point2D.Float(w / FONT_SIZE, 0);

        return new PDFGlyph(src, glyphName, path, widthVector);
    }

    /**
     * get the style of this font, i.e. the style of the AWT font
     */
    @Override
    public int getStyle() {
        return fontStyle;
    }

    /**
     * get the conversion map between GIDs and Unicodes
     */
    @Override
    public PDFFontToUnicodeMap getUnicodeMapping() {
        // todo try and get the conversion map from the unicode charmap of the font
        return null;
    }

    /**
     * get the underlying representation in an AWT Font, which can be
     * used directly to draw the text
     */
    @Override
    public Font getAWTFont() {
        return awtFont;
    }
}
