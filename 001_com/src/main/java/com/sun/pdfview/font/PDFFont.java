package com.sun.pdfview.font;

import com.sun.pdfview.PDFObject;
import com.sun.pdfview.command.PDFDrawTextCmd;
import com.sun.pdfview.font.ttf.FontGenerationListener;

import inet.PDFDecrypter;
import inet.PDFFontToUnicodeMap;
import inet.elements.TextWrapper;

import java.awt.Font;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A font of a PDF file: turns character codes into glyphs and into Unicode text.
 */
public abstract class PDFFont {

    /**
     * The font types of the /Subtype entry; None for a font that could not be read.
     */
    public enum Subtype {
        Type0, Type1, MMType1, Type3, TrueType, CIDFontType0, CIDFontType2, None;
    }

    private String baseFont;
    private Subtype subtype = Subtype.None;
    private PDFFontDescriptor descriptor;
    private PDFFont parent;
    private CharCharMap extraCharacters;
    private FontGenerationListener fontGenerationListener;
    private PDFFontEncoding encoding;
    private Map<Character, PDFGlyph> glyphCache = new HashMap<Character, PDFGlyph>();

    protected PDFFont(String baseFont, PDFFontDescriptor descriptor) {
        this.baseFont = baseFont;
        this.descriptor = descriptor;
    }

    /**
     * Builds the font of a font dictionary, cached on the dictionary. A font that cannot be read
     * becomes a {@link NullFont}.
     *
     * @param fontDict the font dictionary
     * @param resources the resources the font was found in
     * @param decrypter the document's decrypter, or null
     * @param listener told of every AWT font built for the font
     */
    public static PDFFont getFont(PDFObject fontDict, Map<String, PDFObject> resources,
            PDFDecrypter decrypter, FontGenerationListener listener) {
        throw new UnsupportedOperationException("issue 5");
    }

    /**
     * The glyph of one character code.
     *
     * @param src the character code (a CID for CID fonts)
     * @param name the glyph name, or null
     * @param flag vertical writing for CID fonts
     */
    public abstract PDFGlyph getGlyph(char src, String name, boolean flag);

    /** The AWT style of the font, -1 when unknown. */
    public abstract int getStyle();

    /** The map from codes to Unicode, or null when the font has none. */
    public abstract PDFFontToUnicodeMap getUnicodeMapping();

    /** An AWT font that draws like this font, or null. */
    public abstract Font getAWTFont();

    public String getBaseFont() {
        return baseFont;
    }

    public Subtype getSubtype() {
        return subtype;
    }

    public void setSubtype(Subtype subtype) {
        this.subtype = subtype;
    }

    public PDFFontDescriptor getDescriptor() {
        return descriptor;
    }

    /** The Type 0 font of a descendant font, else null. */
    public PDFFont getParent() {
        return parent;
    }

    public void setParent(PDFFont parent) {
        this.parent = parent;
    }

    /** The private-use chars assigned to codes whose Unicode cannot be exported, or null. */
    public CharCharMap getExtraCharacters() {
        return extraCharacters;
    }

    public void setExtraCharacters(CharCharMap extraCharacters) {
        this.extraCharacters = extraCharacters;
    }

    public FontGenerationListener getFontGenerationListener() {
        return fontGenerationListener;
    }

    public void setFontGenerationListener(FontGenerationListener listener) {
        this.fontGenerationListener = listener;
    }

    /** The encoding of a simple font, or null. */
    public PDFFontEncoding getEncoding() {
        return encoding;
    }

    public void setEncoding(PDFFontEncoding encoding) {
        this.encoding = encoding;
    }

    /** The glyphs made so far, by code. */
    public Map getGlyphCache() {
        return glyphCache;
    }

    public void clearCache() {
        glyphCache.clear();
    }

    /**
     * The Unicode char of one code, '\uffff' when there is none.
     *
     * @param ch the character code
     * @param twoByteCharcode whether codes are two bytes long
     * @param useExtra whether the extra characters take precedence
     */
    public char mapCharacter(char ch, boolean twoByteCharcode, boolean useExtra) {
        throw new UnsupportedOperationException("issue 5");
    }

    /**
     * One glyph per code of the text, taken from the glyph cache where it can be.
     */
    public List<PDFGlyph> getGlyphs(TextWrapper text) {
        throw new UnsupportedOperationException("issue 5");
    }

    /**
     * With forRendering true, the codes (or CIDs) that {@link #getGlyphs} draws; with false, the
     * Unicode text with its changes in length.
     */
    public PDFDrawTextCmd.UnicodeConvertResult decodeText(String text, boolean isAlreadyTwoBytePerChars, boolean forRendering) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + baseFont + ")";
    }
}
