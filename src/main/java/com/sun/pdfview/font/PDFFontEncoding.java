package com.sun.pdfview.font;

import com.sun.pdfview.PDFObject;

import java.io.IOException;

/**
 * The encoding of a simple font (ISO 32000-1, 9.6.6): a base encoding and the /Differences of
 * the font's /Encoding dictionary. It gives the glyph name and the Unicode char of a one-byte
 * character code.
 * <p>
 * The base encoding is the one the /Encoding entry names (directly or as /BaseEncoding of the
 * dictionary): StandardEncoding, WinAnsiEncoding, MacRomanEncoding or MacExpertEncoding.
 * Without one it is the font's built-in encoding: the one the font class read from the
 * embedded font program, else the Symbol or ZapfDingbats encoding for a font of that name,
 * else StandardEncoding.
 */
public class PDFFontEncoding {

    /** Base encoding StandardEncoding. */
    public static final int TYPE_STANDARD = 0;
    /** Base encoding WinAnsiEncoding. */
    public static final int TYPE_WIN_ANSI = 1;
    /** Base encoding MacRomanEncoding. */
    public static final int TYPE_MAC_ROMAN = 2;
    /** Base encoding MacExpertEncoding. */
    public static final int TYPE_MAC_EXPERT = 3;
    /** Base encoding: the built-in encoding of the Symbol font. */
    public static final int TYPE_SYMBOL = 4;
    /** Base encoding: the built-in encoding of the ZapfDingbats font. */
    public static final int TYPE_ZAPF_DINGBATS = 5;
    /** Base encoding: the built-in encoding of the embedded font program. */
    public static final int TYPE_BUILT_IN = 6;

    /** The names of the base encodings, by type. */
    private static final String[] TYPE_NAMES = {
            "StandardEncoding", "WinAnsiEncoding", "MacRomanEncoding", "MacExpertEncoding",
            "SymbolEncoding", "ZapfDingbatsEncoding", "BuiltInEncoding"
    };

    /**
     * One of the TYPE_ constants, fixed at construction; getBaseEncodingName uses it as the index
     * into TYPE_NAMES.
     */
    private final int type;

    /** The glyph name of each code after the differences, null where there is none. */
    private final String[] names = new String[256];

    /**
     * Reads the encoding of a simple font.
     *
     * @param baseFont the font's /BaseFont name, with or without a subset prefix ("ABCDEF+");
     *        names starting with "Symbol", "ZapfDingbats" or "Dingbats" have the Symbol or
     *        ZapfDingbats encoding as their built-in one
     * @param encoding the font's /Encoding entry: a name, a dictionary with /BaseEncoding and
     *        /Differences, or null
     * @param builtIn the built-in encoding of the embedded font program as glyph names by code
     *        (null entries for undefined codes), or null when there is none
     * @throws IOException when the /Encoding entry cannot be read
     */
    public PDFFontEncoding(String baseFont, PDFObject encoding, String[] builtIn) throws IOException {
        PDFObject baseName = encoding;
        PDFObject differences = null;
        if (encoding != null && encoding.getType() == PDFObject.DICTIONARY) {
            baseName = encoding.getDictRef("BaseEncoding");
            differences = encoding.getDictRef("Differences");
        }
        int base = -1;
        if (baseName != null && baseName.getType() == PDFObject.NAME) {
            String name = baseName.getStringValue();
            // Only the four named encodings can be picked by name. Any other name, or an entry
            // that is not a name, leaves base at -1, so the built-in choice below applies.
            for (int i = TYPE_STANDARD; i <= TYPE_MAC_EXPERT; i++) {
                if (TYPE_NAMES[i].equals(name)) {
                    base = i;
                }
            }
        }
        if (base < 0) {
            // The subset prefix is dropped up to the first '+'. With no '+' indexOf gives -1, so
            // the whole name is kept: "ABCDEF+Symbol" and "Symbol" both give "Symbol".
            String fontName = baseFont == null ? "" : baseFont.substring(baseFont.indexOf('+') + 1);
            // The embedded program's own encoding wins over the Symbol and ZapfDingbats names.
            if (builtIn != null) {
                base = TYPE_BUILT_IN;
            } else if (fontName.startsWith("Symbol")) {
                base = TYPE_SYMBOL;
            } else if (fontName.startsWith("ZapfDingbats") || fontName.startsWith("Dingbats")) {
                base = TYPE_ZAPF_DINGBATS;
            } else {
                base = TYPE_STANDARD;
            }
        }
        type = base;
        // base is TYPE_BUILT_IN only when builtIn was given, so builtIn is non-null here. Entries
        // past 255 are dropped, and a shorter array leaves the remaining codes null.
        if (base == TYPE_BUILT_IN) {
            System.arraycopy(builtIn, 0, names, 0, Math.min(builtIn.length, 256));
        } else {
            int[] table = getTable(base);
            for (int code = 0; code < 256; code++) {
                // A zero entry marks an undefined code and leaves its name null.
                if (table[code] != 0) {
                    names[code] = FontSupport.getName(table[code]);
                }
            }
        }
        // A number sets the current code, and each name takes the current code and moves it on by
        // one. For example, [32 /space /a 65 /A] sets 32, 33 and 65. Codes outside 0..255 are
        // skipped but still counted, and items of other types are ignored.
        if (differences != null && differences.getType() == PDFObject.ARRAY) {
            int code = 0;
            for (PDFObject item : differences.getArray()) {
                if (item.getType() == PDFObject.NUMBER) {
                    code = item.getIntValue();
                } else if (item.getType() == PDFObject.NAME) {
                    if (code >= 0 && code < 256) {
                        names[code] = item.getStringValue();
                    }
                    code++;
                }
            }
        }
    }

    private static int[] getTable(int type) {
        switch (type) {
            case TYPE_WIN_ANSI:
                return FontSupport.WIN_ANSI_ENCODING;
            case TYPE_MAC_ROMAN:
                return FontSupport.MAC_ROMAN_ENCODING;
            case TYPE_MAC_EXPERT:
                return FontSupport.MAC_EXPERT_ENCODING;
            case TYPE_SYMBOL:
                return FontSupport.SYMBOL_ENCODING;
            case TYPE_ZAPF_DINGBATS:
                return FontSupport.ZAPF_DINGBATS_ENCODING;
            default:
                return FontSupport.STANDARD_ENCODING;
        }
    }

    /**
     * The base encoding, one of the TYPE_ constants; 0 ({@link #TYPE_STANDARD}) is
     * StandardEncoding.
     */
    public int getType() {
        return type;
    }

    /**
     * The name of the base encoding: "StandardEncoding", "WinAnsiEncoding", "MacRomanEncoding",
     * "MacExpertEncoding", or "SymbolEncoding", "ZapfDingbatsEncoding", "BuiltInEncoding" for the
     * built-in ones.
     */
    public String getBaseEncodingName() {
        return TYPE_NAMES[type];
    }

    /**
     * The glyph name of a code after the differences.
     *
     * @return the name, or null when the code is undefined or above 255
     */
    public String getGlyphName(char code) {
        // char is unsigned, so this one upper bound keeps the index inside the array.
        return code < 256 ? names[code] : null;
    }

    /**
     * The Unicode char of a code: that of its glyph name (see {@link AdobeCharNames}); where the
     * base encoding is Symbol's and the differences leave the code, the value
     * {@link FontSupport#getUnicodeFromSymbolEncoding} gives.
     *
     * @return the char, or null when the code is undefined or its glyph name is unknown
     */
    public Character getCharFromEncoding(char c) {
        String name = getGlyphName(c);
        if (name == null) {
            return null;
        }
        // The Symbol table is used only while the name is still the one Symbol gives the code; a
        // name set by /Differences goes by its glyph name instead. A zero from the table gives no
        // char.
        if (type == TYPE_SYMBOL && name.equals(FontSupport.getCharNameFromSymbolEncoding(c))) {
            int unicode = FontSupport.getUnicodeFromSymbolEncoding(c);
            return unicode == 0 ? null : Character.valueOf((char) unicode);
        }
        return AdobeCharNames.getCharBasedOnAdobeName(name);
    }
}
