package com.sun.pdfview.font;

import com.sun.pdfview.PDFObject;
import com.sun.pdfview.command.PDFDrawTextCmd;
import com.sun.pdfview.font.otf.OTFFactory;
import com.sun.pdfview.font.ttf.FontGenerationListener;

import inet.PDFDecrypter;
import inet.PDFFontToUnicodeMap;
import inet.elements.TextWrapper;

import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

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
    /**
     * Keyed by character code; a null value marks a code that was tried and has no glyph.
     */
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
        String baseFont = null;
        try {
            // The built font is kept in the dictionary's cache, so every use of one dictionary
            // shares one PDFFont and its glyph cache; a cache of another type is replaced.
            Object cached = fontDict.getCache();
            if (cached instanceof PDFFont) {
                return (PDFFont) cached;
            }
            PDFObject baseFontObj = fontDict.getDictRef("BaseFont");
            baseFont = baseFontObj == null ? "Unnamed" : baseFontObj.getStringValue();
            PDFFont font = createFont(baseFont, fontDict, resources, decrypter);
            font.setFontGenerationListener(listener);
            fontDict.setCache(font);
            return font;
        } catch (Exception e) {
            Logger.getLogger(PDFFont.class).error("Cannot read font " + baseFont, e);
            return new NullFont(baseFont == null ? "Unnamed" : baseFont);
        }
    }

    /**
     * Builds the font of a font dictionary as its /Subtype says: Type0Font, Type3Font, and for
     * Type 1 and TrueType fonts the embedded program or, without one, a font registered with
     * OTFPool, a system font of the same name or a logical Java font.
     */
    private static PDFFont createFont(String baseFont, PDFObject fontDict, Map<String, PDFObject> resources,
            PDFDecrypter decrypter) throws IOException {
        PDFObject subtypeObj = fontDict.getDictRef("Subtype");
        // A missing /Subtype counts as Type1. A name outside the enum makes valueOf throw, and
        // getFont then returns a NullFont.
        Subtype subtype = Subtype.valueOf(subtypeObj == null ? "Type1" : subtypeObj.getStringValue());
        // Type0Font is built from the dictionary alone, so the descriptor and ToUnicode reading
        // below are skipped.
        if (subtype == Subtype.Type0) {
            PDFFont font = new Type0Font(baseFont, fontDict, decrypter);
            font.setSubtype(subtype);
            return font;
        }
        PDFObject descriptorObj = fontDict.getDictRef("FontDescriptor");
        PDFFontDescriptor descriptor = descriptorObj != null ? new PDFFontDescriptor(descriptorObj)
                : new PDFFontDescriptor(baseFont);
        PDFFontToUnicodeMap toUnicode = readToUnicode(fontDict, decrypter);
        // An embedded TrueType or OpenType program wins over /FontFile and /FontFile3, even when
        // /Subtype says Type1.
        PDFObject trueType = trueTypeProgram(descriptor);
        PDFFont font;
        if (subtype == Subtype.Type3) {
            font = new Type3Font(baseFont, fontDict, descriptor, resources, toUnicode);
        } else if (subtype != Subtype.Type1 && subtype != Subtype.MMType1 && subtype != Subtype.TrueType) {
            throw new IOException("A " + subtype + " font is no simple font");
        } else if (trueType != null) {
            font = new SimpleTrueTypeFont(baseFont, fontDict, descriptor,
                    new TrueTypeProgram(trueType.getStream(), baseFont), toUnicode);
        } else if (descriptor.getFontFile() != null || descriptor.getFontFile3() != null) {
            font = new Type1Font(baseFont, fontDict, descriptor, readProgram(descriptor), toUnicode);
        } else {
            // Without an embedded program the order is OTFFactory first, then TTFBasedFont, then a
            // simple font of the matching kind drawn with a Java font.
            font = OTFFactory.getOTFFont(baseFont, fontDict, descriptor, decrypter, toUnicode);
            if (font == null) {
                font = TTFBasedFont.getTTBasedFont(baseFont, descriptor);
            }
            if (font != null) {
                // Only the substitute fonts from OTFFactory or TTFBasedFont get their encoding set
                // here.
                font.setEncoding(new PDFFontEncoding(baseFont, fontDict.getDictRef("Encoding"), null));
            } else if (subtype == Subtype.TrueType) {
                font = new SimpleTrueTypeFont(baseFont, fontDict, descriptor, null, toUnicode);
            } else {
                font = new Type1Font(baseFont, fontDict, descriptor, null, toUnicode);
            }
        }
        // The subtype read from the dictionary is kept even when a substitute font draws it.
        font.setSubtype(subtype);
        return font;
    }

    /** The /ToUnicode map of a font dictionary, null when it has none or it cannot be read. */
    static PDFFontToUnicodeMap readToUnicode(PDFObject fontDict, PDFDecrypter decrypter) throws IOException {
        PDFObject obj = fontDict.getDictRef("ToUnicode");
        if (obj == null) {
            return null;
        }
        try {
            return new PDFFontToUnicodeMap(obj, decrypter);
        } catch (RuntimeException e) {
            Logger.getLogger(PDFFont.class).warn("Cannot read the ToUnicode map of a font", e);
            return null;
        }
    }

    /**
     * The embedded Type 1 (/FontFile) or CFF (/FontFile3) program of a descriptor; null, so the
     * font draws with a Java font, when it cannot be read.
     */
    static FontProgram readProgram(PDFFontDescriptor descriptor) {
        try {
            PDFObject file = descriptor.getFontFile();
            if (file != null) {
                PDFObject length1 = file.getDictRef("Length1");
                PDFObject length2 = file.getDictRef("Length2");
                // A missing /Length1 or /Length2 is passed as 0.
                return new Type1FontProgram(file.getStream(), length1 == null ? 0 : length1.getIntValue(),
                        length2 == null ? 0 : length2.getIntValue());
            }
            // Precondition: the descriptor has /FontFile or /FontFile3; createFont calls this only
            // then.
            return new CFFFontProgram(descriptor.getFontFile3().getStream());
        } catch (IOException e) {
            Logger.getLogger(PDFFont.class).warn("Cannot read the font program of " + descriptor.getFontName(), e);
            return null;
        }
    }

    /** The embedded TrueType or OpenType program of a descriptor (/FontFile2, /FontFile3 /OpenType), or null. */
    static PDFObject trueTypeProgram(PDFFontDescriptor descriptor) throws IOException {
        if (descriptor.getFontFile2() != null) {
            return descriptor.getFontFile2();
        }
        PDFObject file3 = descriptor.getFontFile3();
        PDFObject type = file3 == null ? null : file3.getDictRef("Subtype");
        // A /FontFile3 of any other subtype is left for readProgram.
        return type != null && "OpenType".equals(type.getStringValue()) ? file3 : null;
    }

    /**
     * The glyph of one character code.
     *
     * @param src the character code (a CID for CID fonts)
     * @param name the glyph name, or null
     * @param vertical vertical writing for CID fonts
     */
    public abstract PDFGlyph getGlyph(char src, String name, boolean vertical);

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

    /** Sets the encoding; glyphs made under another encoding are dropped. */
    public void setEncoding(PDFFontEncoding encoding) {
        // Cached glyphs were made with the glyph names of the old encoding, so a new encoding
        // object drops them; setting the same object again keeps them.
        if (encoding != this.encoding) {
            clearCache();
        }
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
        // Extra characters are checked first, so with useExtra they replace even a Unicode value
        // the map knows.
        if (useExtra && extraCharacters != null && extraCharacters.contains(ch)) {
            return extraCharacters.get(ch);
        }
        PDFFontToUnicodeMap map = getUnicodeMapping();
        if (map != null) {
            StringBuilder sb = new StringBuilder();
            return map.addUnicodeValues(ch, sb) == 1 ? sb.charAt(0) : '\uffff';
        }
        if (encoding != null) {
            Character c = encoding.getCharFromEncoding(ch);
            return c == null ? '\uffff' : c.charValue();
        }
        // With neither a ToUnicode map nor an encoding, the code is taken as its own Unicode
        // value.
        return ch;
    }

    /**
     * One glyph per code of the text, taken from the glyph cache where it can be.
     */
    public List<PDFGlyph> getGlyphs(TextWrapper text) {
        String codes = text.getText();
        List<PDFGlyph> glyphs = new ArrayList<PDFGlyph>(codes.length());
        // The whole lookup and build runs under the cache's lock, so concurrent callers of
        // getGlyphs never build the same code twice.
        synchronized (glyphCache) {
            for (int i = 0; i < codes.length(); i++) {
                char code = codes.charAt(i);
                PDFGlyph glyph = glyphCache.get(code);
                // A null glyph is cached too, and containsKey tells it apart from a code never
                // tried, so a code without a glyph is not built again on every call.
                if (glyph == null && !glyphCache.containsKey(code)) {
                    glyph = getGlyph(code, encoding == null ? null : encoding.getGlyphName(code), false);
                    glyphCache.put(code, glyph);
                }
                glyphs.add(glyph);
            }
        }
        return glyphs;
    }

    /**
     * With forRendering true, the codes (or CIDs) that {@link #getGlyphs} draws; with false, the
     * Unicode text with its changes in length, without the extra characters, which serve drawing
     * only.
     */
    public PDFDrawTextCmd.UnicodeConvertResult decodeText(String text, boolean isAlreadyTwoBytePerChars, boolean forRendering) {
        // For drawing the codes pass through unchanged, because getGlyphs maps them itself.
        if (forRendering) {
            return new PDFDrawTextCmd.UnicodeConvertResult(text, null);
        }
        PDFFontToUnicodeMap map = getUnicodeMapping();
        // With an encoding but no ToUnicode map, the text keeps its length, and a code with no
        // Unicode char stands for itself.
        if (map == null && encoding != null) {
            StringBuilder sb = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++) {
                char code = text.charAt(i);
                char c = mapCharacter(code, isAlreadyTwoBytePerChars, false);
                sb.append(c == '\uffff' ? code : c);
            }
            return new PDFDrawTextCmd.UnicodeConvertResult(sb.toString(), null);
        }
        // Reached with a ToUnicode map, or with neither a map nor an encoding, in which case map
        // is null.
        return PDFDrawTextCmd.getUnicodeStringDiff(map, text, isAlreadyTwoBytePerChars, isAlreadyTwoBytePerChars,
                null);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + baseFont + ")";
    }
}
