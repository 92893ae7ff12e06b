package com.sun.pdfview.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.pdfview.PDFObject;

import inet.PDFFontToUnicodeMap;
import inet.fonts.AdobeCharacterCollection;
import inet.fonts.CidMapFactory;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FontEncodingTest {

    private static PDFObject name(String name) {
        return new PDFObject(null, PDFObject.NAME, name);
    }

    private static PDFObject number(int value) {
        return new PDFObject(null, PDFObject.NUMBER, Double.valueOf(value));
    }

    private static Character ch(char c) {
        return Character.valueOf(c);
    }

    @Test
    public void differencesOverBaseEncoding() throws Exception {
        Map<String, PDFObject> dict = new HashMap<String, PDFObject>();
        dict.put("BaseEncoding", name("WinAnsiEncoding"));
        dict.put("Differences", new PDFObject(null, PDFObject.ARRAY, new PDFObject[] {
                number(39), name("quoteright"), number(128), name("Adieresis"), name("uni20AC"),
                name("a12"), name("nosuchglyph") }));
        PDFFontEncoding enc = new PDFFontEncoding("Helvetica",
                new PDFObject(null, PDFObject.DICTIONARY, dict), null);
        assertEquals(PDFFontEncoding.TYPE_WIN_ANSI, enc.getType());
        assertEquals("WinAnsiEncoding", enc.getBaseEncodingName());
        assertEquals("A", enc.getGlyphName('A'));
        assertEquals("quoteright", enc.getGlyphName('\''));
        assertEquals("Adieresis", enc.getGlyphName('\u0080'));
        assertEquals(ch('\u2019'), enc.getCharFromEncoding('\''));
        assertEquals(ch('\u00c4'), enc.getCharFromEncoding('\u0080'));
        assertEquals(ch('\u20ac'), enc.getCharFromEncoding('\u0081'));
        assertEquals(ch('\u261e'), enc.getCharFromEncoding('\u0082'));
        assertNull(enc.getCharFromEncoding('\u0083'));
        // the base encoding fills the codes the differences leave
        assertEquals(ch('\u2022'), enc.getCharFromEncoding('\u0095'));
        assertNull(enc.getCharFromEncoding('\u0100'));

        // without /Encoding: StandardEncoding, a built-in encoding, or the Symbol font's
        PDFFontEncoding std = new PDFFontEncoding("Times-Roman", null, null);
        assertEquals(0, std.getType());
        assertEquals(ch('\u2019'), std.getCharFromEncoding('\''));
        assertEquals(ch('\ufb01'), std.getCharFromEncoding('\u00ae'));
        assertNull(std.getCharFromEncoding('\u0080'));
        String[] builtIn = new String[256];
        builtIn[65] = "alpha";
        PDFFontEncoding own = new PDFFontEncoding("ABCDEF+Custom", null, builtIn);
        assertEquals(PDFFontEncoding.TYPE_BUILT_IN, own.getType());
        assertEquals(ch('\u03b1'), own.getCharFromEncoding('A'));
        assertNull(own.getCharFromEncoding('B'));
        PDFFontEncoding mac = new PDFFontEncoding("ABCDEF+Custom", name("MacRomanEncoding"), builtIn);
        assertEquals("MacRomanEncoding", mac.getBaseEncodingName());
        assertEquals(ch('\u00c4'), mac.getCharFromEncoding('\u0080'));
        assertEquals('\u00e9', FontSupport.getUnicodeFromMacEncoding('\u008e'));
        assertEquals(0xe9, new LatinCharMapper(FontSupport.MAC_ROMAN_ENCODING).getUnicodeValue('\u008e'));
        // .notdef names no character
        assertEquals(0, new LatinCharMapper(FontSupport.MAC_ROMAN_ENCODING).getUnicodeValue('\u0000'));
    }

    @Test
    public void symbolAndZapfDingbats() throws Exception {
        PDFFontEncoding symbol = new PDFFontEncoding("ABCDEF+Symbol", null, null);
        assertEquals(PDFFontEncoding.TYPE_SYMBOL, symbol.getType());
        assertEquals("alpha", symbol.getGlyphName('a'));
        assertEquals(ch('\u03b1'), symbol.getCharFromEncoding('a'));
        assertEquals(ch('\u0394'), symbol.getCharFromEncoding('D'));
        assertEquals(ch('\u2211'), symbol.getCharFromEncoding('\u00e5'));
        assertEquals("universal", new SymbolCharMapper().getCharName('"'));
        assertEquals(0x03a9, new SymbolCharMapper().getUnicodeValue('W'));
        assertEquals(".notdef", FontSupport.getCharNameFromSymbolEncoding('\u007f'));
        assertEquals(0, FontSupport.getUnicodeFromSymbolEncoding('\u007f'));

        PDFFontEncoding zapf = new PDFFontEncoding("ZapfDingbats", null, null);
        assertEquals(PDFFontEncoding.TYPE_ZAPF_DINGBATS, zapf.getType());
        assertEquals(ch('\u2701'), zapf.getCharFromEncoding('!'));
        assertEquals("a191", new ZapfDingbatsCharMapper().getCharName('\u00fe'));
        assertEquals(0x27be, new ZapfDingbatsCharMapper().getUnicodeValue('\u00fe'));
    }

    @Test
    public void glyphNames() {
        assertEquals(".notdef", FontSupport.getName(0));
        assertEquals("Semibold", FontSupport.getName(390));
        assertEquals(ch('\u222a'), AdobeCharNames.getCharBasedOnAdobeName("union"));
        assertEquals(ch('\u20ac'), AdobeCharNames.getCharBasedOnAdobeName("uni20AC"));
        assertEquals(ch('f'), AdobeCharNames.getCharBasedOnAdobeName("uni00660069"));
        assertEquals(ch('\u00e9'), AdobeCharNames.getCharBasedOnAdobeName("u00E9"));
        assertNull(AdobeCharNames.getCharBasedOnAdobeName("u1F600"));
        assertNull(AdobeCharNames.getCharBasedOnAdobeName("uniD800"));
        assertNull(AdobeCharNames.getCharBasedOnAdobeName("uni20A"));
        assertNull(AdobeCharNames.getCharBasedOnAdobeName(".notdef"));
        assertNull(AdobeCharNames.getCharBasedOnAdobeName(null));
    }

    @Test
    public void bundledCollectionsMapLatinCids() {
        for (AdobeCharacterCollection collection : AdobeCharacterCollection.values()) {
            assertEquals(collection.name(), 'A', collection.getToUnicodeMap().getUnicodeValue(34));
            assertEquals(collection.name(), '~', collection.getToUnicodeMap().getUnicodeValue(95));
        }
        // with a Unicode CMap the codes are Unicode already
        Map<String, PDFObject> info = new HashMap<String, PDFObject>();
        info.put("Registry", new PDFObject(null, PDFObject.STRING, "Adobe"));
        info.put("Ordering", new PDFObject(null, PDFObject.STRING, "Korea1"));
        Map<String, PDFObject> font = new HashMap<String, PDFObject>();
        font.put("CIDSystemInfo", new PDFObject(null, PDFObject.DICTIONARY, info));
        font.put("CMapName", name("UniKS-UCS2-H"));
        assertEquals(PDFFontToUnicodeMap.NAMED_INDENTITY_H,
                CidMapFactory.getUnicodeMapping(new PDFObject(null, PDFObject.DICTIONARY, font), null).getType());
    }

    /** Removing a key twice, and putting a key again after one before it in its chain is removed. */
    @Test
    public void charCharMapKeepsOneEntryPerKey() {
        CharCharMap map = new CharCharMap();
        map.put('\u0001', 'a');
        map.put('\u0010', 'b'); // 16 follows 1 in the same probe chain of 15 slots
        map.remove(1);
        map.remove(1);
        assertFalse(map.isEmpty());
        map.put('\u0010', 'c');
        assertEquals('c', map.get('\u0010'));
        map.remove(16);
        assertTrue(map.isEmpty());
    }
}
