package com.sun.pdfview.font;

import com.sun.pdfview.PDFObject;
import com.sun.pdfview.command.PDFDrawTextCmd;
import com.sun.pdfview.font.ttf.FontGenerationListener;

import inet.PDFCIDMap;
import inet.PDFDecrypter;
import inet.PDFFontToUnicodeMap;
import inet.fonts.CidMapFactory;

import java.awt.Font;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A composite font: two-byte codes mapped through a CMap to the CIDs of its descendant font.
 */
public class Type0Font extends PDFFont {

    private final PDFFont descendant;
    /** Codes to CIDs from an embedded CMap; null for Identity-H/V and the predefined CMaps. */
    private final PDFCMap cmap;
    private final boolean vertical;
    private final PDFFontToUnicodeMap toUnicode;
    /** The Unicode map of the descendant's character collection, by CID, used without /ToUnicode. */
    private final PDFFontToUnicodeMap collectionMap;

    /**
     * Reads a Type 0 font dictionary, its CMap, its descendant and its map to Unicode.
     */
    Type0Font(String baseFont, PDFObject fontObj, PDFDecrypter decrypter) throws IOException {
        // The descriptor is built in a static helper because fields cannot be used before super
        // returns.
        super(baseFont, descriptor(baseFont, fontObj));
        PDFObject encoding = fontObj.getDictRef("Encoding");
        String cmapName = null;
        // For an embedded CMap stream, the writing mode comes from its /WMode; any value but 1 is
        // horizontal.
        if (encoding != null && encoding.getType() == PDFObject.STREAM) {
            cmap = new PDFCIDMap(encoding, decrypter);
            PDFObject name = encoding.getDictRef("CMapName");
            cmapName = name == null ? null : name.getStringValue();
            PDFObject wmode = encoding.getDictRef("WMode");
            vertical = wmode != null && wmode.getIntValue() == 1;
        } else {
            cmap = null;
            // A missing /Encoding counts as Identity-H. A name ending in "-V", such as Identity-V,
            // writes vertically.
            cmapName = encoding == null ? "Identity-H" : encoding.getStringValue();
            vertical = cmapName.endsWith("-V");
        }
        // Only the first descendant is read.
        PDFObject descendantObj = fontObj.getDictRef("DescendantFonts").getAt(0);
        descendant = createDescendant(descendantObj);
        descendant.setParent(this);
        toUnicode = readToUnicode(fontObj, decrypter);
        if (toUnicode == null) {
            // The factory gets a dictionary holding just /CIDSystemInfo and /CMapName, built here
            // for the lookup.
            Map<String, PDFObject> info = new HashMap<String, PDFObject>();
            PDFObject systemInfo = descendantObj.getDictRef("CIDSystemInfo");
            if (systemInfo != null) {
                info.put("CIDSystemInfo", systemInfo);
            }
            if (cmapName != null) {
                info.put("CMapName", new PDFObject(null, PDFObject.NAME, cmapName));
            }
            // This map is built only when there is no /ToUnicode, so at most one of toUnicode and
            // collectionMap is non-null.
            collectionMap = CidMapFactory.getUnicodeMapping(new PDFObject(null, PDFObject.DICTIONARY, info), null);
        } else {
            collectionMap = null;
        }
    }

    /** The descriptor of the descendant, or one of the name alone. */
    private static PDFFontDescriptor descriptor(String baseFont, PDFObject fontObj) throws IOException {
        PDFObject descendant = fontObj.getDictRef("DescendantFonts");
        PDFObject descriptor = descendant == null || descendant.getAt(0) == null ? null
                : descendant.getAt(0).getDictRef("FontDescriptor");
        // Without a descendant descriptor, the font is described by its name alone.
        return descriptor != null ? new PDFFontDescriptor(descriptor) : new PDFFontDescriptor(baseFont);
    }

    private PDFFont createDescendant(PDFObject fontObj) throws IOException {
        PDFObject baseFontObj = fontObj.getDictRef("BaseFont");
        String name = baseFontObj == null ? getBaseFont() : baseFontObj.getStringValue();
        PDFFontDescriptor descriptor = getDescriptor();
        PDFObject subtype = fontObj.getDictRef("Subtype");
        PDFFont font;
        // Any subtype but CIDFontType0, including a missing one, is read as CIDFontType2.
        if (subtype != null && "CIDFontType0".equals(subtype.getStringValue())) {
            font = new CIDFontType0(name, fontObj, descriptor,
                    descriptor.getFontFile3() == null ? null : readProgram(descriptor));
            font.setSubtype(Subtype.CIDFontType0);
        } else {
            PDFObject file = trueTypeProgram(descriptor);
            TrueTypeProgram program = file == null ? null : new TrueTypeProgram(file.getStream(), name);
            font = new CIDFontType2(name, fontObj, descriptor, program);
            font.setSubtype(Subtype.CIDFontType2);
        }
        return font;
    }

    public int getDescendantCount() {
        return 1;
    }

    /**
     * The index is not checked; there is only one descendant.
     */
    public PDFFont getDescendantFont(int index) {
        return descendant;
    }

    @Override
    public void setFontGenerationListener(FontGenerationListener listener) {
        super.setFontGenerationListener(listener);
        descendant.setFontGenerationListener(listener);
    }

    /** The glyph of a CID, from the descendant. */
    @Override
    public PDFGlyph getGlyph(char cid, String name, boolean flag) {
        // The glyph name is dropped and the writing mode is the CMap's, whatever the caller
        // passes.
        return descendant.getGlyph(cid, null, vertical);
    }

    /**
     * With forRendering true, the CIDs of the codes; else the Unicode text, from /ToUnicode by
     * code, or from the character collection by CID, without the extra characters.
     */
    @Override
    public PDFDrawTextCmd.UnicodeConvertResult decodeText(String text, boolean isAlreadyTwoBytePerChars, boolean forRendering) {
        // The collection map is keyed by CID, so codes go through the CMap first. Without an
        // embedded CMap, each code is its own CID.
        if (forRendering || (toUnicode == null && collectionMap != null
                && collectionMap.getType() == PDFFontToUnicodeMap.COMPLIANCE_FORM)) {
            String cids = text;
            if (cmap != null) {
                char[] chars = text.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    // Each char holds one two-byte code.
                    chars[i] = cmap.map(chars[i]);
                }
                cids = new String(chars);
            }
            if (forRendering) {
                return new PDFDrawTextCmd.UnicodeConvertResult(cids, null);
            }
            text = cids;
        }
        return PDFDrawTextCmd.getUnicodeStringDiff(getUnicodeMapping(), text, isAlreadyTwoBytePerChars,
                isAlreadyTwoBytePerChars, null);
    }

    @Override
    public int getStyle() {
        return descendant.getStyle();
    }

    /** /ToUnicode, else the map of the descendant's character collection, else null. */
    @Override
    public PDFFontToUnicodeMap getUnicodeMapping() {
        return toUnicode != null ? toUnicode : collectionMap;
    }

    @Override
    public Font getAWTFont() {
        return descendant.getAWTFont();
    }
}
