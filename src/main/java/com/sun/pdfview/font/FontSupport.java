package com.sun.pdfview.font;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The standard glyph-name table and the encoding tables of simple fonts: the base encodings
 * StandardEncoding, WinAnsiEncoding, MacRomanEncoding and MacExpertEncoding of ISO 32000-1,
 * Annex D, and the built-in encodings of the Symbol and ZapfDingbats fonts.
 * <p>
 * The glyph-name table starts with the 391 standard strings of the CFF format (Adobe TN 5176,
 * Appendix A): index 0 is ".notdef", and a standard string id below 391 is an index into the
 * table. The names the encoding tables use that are not among them follow, in the order the
 * tables below name them. {@link AdobeCharNames} holds the Unicode char of every name of the
 * table.
 * <p>
 * An encoding table is an {@code int[256]} from a character code to an index into the
 * glyph-name table, 0 (".notdef") where the encoding leaves the code undefined. The tables are
 * shared: {@link LatinCharMapper} and {@link PDFFontEncoding} read them and nothing writes them.
 */
public class FontSupport {

    /** The glyph-name table. */
    private static final List<String> NAMES = new ArrayList<String>();

    /** The index of each name of the glyph-name table. */
    private static final Map<String, Integer> NAME_INDEX = new HashMap<String, Integer>();

    static {
        // The position of each name is its index, and for the first 391 it is the CFF standard
        // string id. Reordering, inserting or removing a name shifts every index the encoding
        // tables and CFF lookups rely on. Names are split on single spaces, so a double space
        // would add an empty name.
        String cffStandardStrings =
            ".notdef space exclam quotedbl numbersign dollar percent ampersand quoteright parenleft "
            + "parenright asterisk plus comma hyphen period slash zero one two three four five six seven "
            + "eight nine colon semicolon less equal greater question at A B C D E F G H I J K L M N O P "
            + "Q R S T U V W X Y Z bracketleft backslash bracketright asciicircum underscore quoteleft a "
            + "b c d e f g h i j k l m n o p q r s t u v w x y z braceleft bar braceright asciitilde "
            + "exclamdown cent sterling fraction yen florin section currency quotesingle quotedblleft "
            + "guillemotleft guilsinglleft guilsinglright fi fl endash dagger daggerdbl periodcentered "
            + "paragraph bullet quotesinglbase quotedblbase quotedblright guillemotright ellipsis "
            + "perthousand questiondown grave acute circumflex tilde macron breve dotaccent dieresis ring "
            + "cedilla hungarumlaut ogonek caron emdash AE ordfeminine Lslash Oslash OE ordmasculine ae "
            + "dotlessi lslash oslash oe germandbls onesuperior logicalnot mu trademark Eth onehalf "
            + "plusminus Thorn onequarter divide brokenbar degree thorn threequarters twosuperior "
            + "registered minus eth multiply threesuperior copyright Aacute Acircumflex Adieresis Agrave "
            + "Aring Atilde Ccedilla Eacute Ecircumflex Edieresis Egrave Iacute Icircumflex Idieresis "
            + "Igrave Ntilde Oacute Ocircumflex Odieresis Ograve Otilde Scaron Uacute Ucircumflex "
            + "Udieresis Ugrave Yacute Ydieresis Zcaron aacute acircumflex adieresis agrave aring atilde "
            + "ccedilla eacute ecircumflex edieresis egrave iacute icircumflex idieresis igrave ntilde "
            + "oacute ocircumflex odieresis ograve otilde scaron uacute ucircumflex udieresis ugrave "
            + "yacute ydieresis zcaron exclamsmall Hungarumlautsmall dollaroldstyle dollarsuperior "
            + "ampersandsmall Acutesmall parenleftsuperior parenrightsuperior twodotenleader "
            + "onedotenleader zerooldstyle oneoldstyle twooldstyle threeoldstyle fouroldstyle "
            + "fiveoldstyle sixoldstyle sevenoldstyle eightoldstyle nineoldstyle commasuperior "
            + "threequartersemdash periodsuperior questionsmall asuperior bsuperior centsuperior "
            + "dsuperior esuperior isuperior lsuperior msuperior nsuperior osuperior rsuperior ssuperior "
            + "tsuperior ff ffi ffl parenleftinferior parenrightinferior Circumflexsmall hyphensuperior "
            + "Gravesmall Asmall Bsmall Csmall Dsmall Esmall Fsmall Gsmall Hsmall Ismall Jsmall Ksmall "
            + "Lsmall Msmall Nsmall Osmall Psmall Qsmall Rsmall Ssmall Tsmall Usmall Vsmall Wsmall Xsmall "
            + "Ysmall Zsmall colonmonetary onefitted rupiah Tildesmall exclamdownsmall centoldstyle "
            + "Lslashsmall Scaronsmall Zcaronsmall Dieresissmall Brevesmall Caronsmall Dotaccentsmall "
            + "Macronsmall figuredash hypheninferior Ogoneksmall Ringsmall Cedillasmall questiondownsmall "
            + "oneeighth threeeighths fiveeighths seveneighths onethird twothirds zerosuperior "
            + "foursuperior fivesuperior sixsuperior sevensuperior eightsuperior ninesuperior "
            + "zeroinferior oneinferior twoinferior threeinferior fourinferior fiveinferior sixinferior "
            + "seveninferior eightinferior nineinferior centinferior dollarinferior periodinferior "
            + "commainferior Agravesmall Aacutesmall Acircumflexsmall Atildesmall Adieresissmall "
            + "Aringsmall AEsmall Ccedillasmall Egravesmall Eacutesmall Ecircumflexsmall Edieresissmall "
            + "Igravesmall Iacutesmall Icircumflexsmall Idieresissmall Ethsmall Ntildesmall Ogravesmall "
            + "Oacutesmall Ocircumflexsmall Otildesmall Odieresissmall OEsmall Oslashsmall Ugravesmall "
            + "Uacutesmall Ucircumflexsmall Udieresissmall Yacutesmall Thornsmall Ydieresissmall 001.000 "
            + "001.001 001.002 001.003 Black Bold Book Light Medium Regular Roman Semibold";
        // This block runs before the encoding table fields below, because static initializers run
        // in the order written. The standard names therefore take indexes 0 to 390, and names
        // added by the tables come after them. Moving the block below the tables would shift those
        // indexes.
        for (String name : cffStandardStrings.split(" ")) {
            addName(name);
        }
    }

    /** Codes 32 to 126 of WinAnsiEncoding and MacRomanEncoding (ASCII); the base of the others. */
    private static final int[] ASCII = table(null,
            "32 space exclam quotedbl numbersign dollar percent ampersand quotesingle parenleft "
            + "parenright asterisk plus comma hyphen period slash zero one two three four five six seven "
            + "eight nine colon semicolon less equal greater question at A B C D E F G H I J K L M N O P "
            + "Q R S T U V W X Y Z bracketleft backslash bracketright asciicircum underscore grave a b c "
            + "d e f g h i j k l m n o p q r s t u v w x y z braceleft bar braceright asciitilde");

    /** StandardEncoding, the built-in encoding of most Latin Type 1 fonts. */
    static final int[] STANDARD_ENCODING = table(ASCII,
            "39 quoteright 96 quoteleft 161 exclamdown cent sterling fraction yen florin section "
            + "currency quotesingle quotedblleft guillemotleft guilsinglleft guilsinglright fi fl 177 "
            + "endash dagger daggerdbl periodcentered 182 paragraph bullet quotesinglbase quotedblbase "
            + "quotedblright guillemotright ellipsis perthousand 191 questiondown 193 grave acute "
            + "circumflex tilde macron breve dotaccent dieresis 202 ring cedilla 205 hungarumlaut ogonek "
            + "caron emdash 225 AE 227 ordfeminine 232 Lslash Oslash OE ordmasculine 241 ae 245 dotlessi "
            + "248 lslash oslash oe germandbls");

    /**
     * WinAnsiEncoding (Windows code page 1252). As Annex D says, code 240 is also space, 255
     * also hyphen, and the codes above 32 that the code page leaves unused are bullet.
     */
    static final int[] WIN_ANSI_ENCODING = table(ASCII,
            "127 bullet Euro bullet quotesinglbase florin quotedblbase ellipsis dagger daggerdbl "
            + "circumflex perthousand Scaron guilsinglleft OE bullet Zcaron bullet bullet quoteleft "
            + "quoteright quotedblleft quotedblright bullet endash emdash tilde trademark scaron "
            + "guilsinglright oe bullet zcaron Ydieresis space exclamdown cent sterling currency yen "
            + "brokenbar section dieresis copyright ordfeminine guillemotleft logicalnot hyphen "
            + "registered macron degree plusminus twosuperior threesuperior acute mu paragraph "
            + "periodcentered cedilla onesuperior ordmasculine guillemotright onequarter onehalf "
            + "threequarters questiondown Agrave Aacute Acircumflex Atilde Adieresis Aring AE Ccedilla "
            + "Egrave Eacute Ecircumflex Edieresis Igrave Iacute Icircumflex Idieresis Eth Ntilde Ograve "
            + "Oacute Ocircumflex Otilde Odieresis multiply Oslash Ugrave Uacute Ucircumflex Udieresis "
            + "Yacute Thorn germandbls agrave aacute acircumflex atilde adieresis aring ae ccedilla "
            + "egrave eacute ecircumflex edieresis igrave iacute icircumflex idieresis eth ntilde ograve "
            + "oacute ocircumflex otilde odieresis divide oslash ugrave uacute ucircumflex udieresis "
            + "yacute thorn ydieresis");

    /**
     * MacRomanEncoding: the Mac OS Roman characters of the standard Latin set (the Mac OS math
     * symbols and the Apple logo are undefined); code 312 is also space, 333 is currency.
     */
    static final int[] MAC_ROMAN_ENCODING = table(ASCII,
            "128 Adieresis Aring Ccedilla Eacute Ntilde Odieresis Udieresis aacute agrave acircumflex "
            + "adieresis atilde aring ccedilla eacute egrave ecircumflex edieresis iacute igrave "
            + "icircumflex idieresis ntilde oacute ograve ocircumflex odieresis otilde uacute ugrave "
            + "ucircumflex udieresis dagger degree cent sterling section bullet paragraph germandbls "
            + "registered copyright trademark acute dieresis 174 AE Oslash 177 plusminus 180 yen mu 187 "
            + "ordfeminine ordmasculine 190 ae oslash questiondown exclamdown logicalnot 196 florin 199 "
            + "guillemotleft guillemotright ellipsis space Agrave Atilde Otilde OE oe endash emdash "
            + "quotedblleft quotedblright quoteleft quoteright divide 216 ydieresis Ydieresis fraction "
            + "currency guilsinglleft guilsinglright fi fl daggerdbl periodcentered quotesinglbase "
            + "quotedblbase perthousand Acircumflex Ecircumflex Aacute Edieresis Egrave Iacute "
            + "Icircumflex Idieresis Igrave Oacute Ocircumflex 241 Ograve Uacute Ucircumflex Ugrave "
            + "dotlessi circumflex tilde macron breve dotaccent ring cedilla hungarumlaut ogonek caron");

    /** MacExpertEncoding, for expert fonts (small capitals, old-style figures, fractions). */
    static final int[] MAC_EXPERT_ENCODING = table(null,
            "32 space exclamsmall Hungarumlautsmall centoldstyle dollaroldstyle dollarsuperior "
            + "ampersandsmall Acutesmall parenleftsuperior parenrightsuperior twodotenleader "
            + "onedotenleader comma hyphen period fraction zerooldstyle oneoldstyle twooldstyle "
            + "threeoldstyle fouroldstyle fiveoldstyle sixoldstyle sevenoldstyle eightoldstyle "
            + "nineoldstyle colon semicolon 61 threequartersemdash 63 questionsmall 68 Ethsmall 71 "
            + "onequarter onehalf threequarters oneeighth threeeighths fiveeighths seveneighths onethird "
            + "twothirds 86 ff fi fl ffi ffl parenleftinferior 93 parenrightinferior Circumflexsmall "
            + "hypheninferior Gravesmall Asmall Bsmall Csmall Dsmall Esmall Fsmall Gsmall Hsmall Ismall "
            + "Jsmall Ksmall Lsmall Msmall Nsmall Osmall Psmall Qsmall Rsmall Ssmall Tsmall Usmall Vsmall "
            + "Wsmall Xsmall Ysmall Zsmall colonmonetary onefitted rupiah Tildesmall 129 asuperior "
            + "centsuperior 135 Aacutesmall Agravesmall Acircumflexsmall Adieresissmall Atildesmall "
            + "Aringsmall Ccedillasmall Eacutesmall Egravesmall Ecircumflexsmall Edieresissmall "
            + "Iacutesmall Igravesmall Icircumflexsmall Idieresissmall Ntildesmall Oacutesmall "
            + "Ogravesmall Ocircumflexsmall Odieresissmall Otildesmall Uacutesmall Ugravesmall "
            + "Ucircumflexsmall Udieresissmall 161 eightsuperior fourinferior threeinferior sixinferior "
            + "eightinferior seveninferior Scaronsmall 169 centinferior twoinferior 172 Dieresissmall 174 "
            + "Caronsmall osuperior fiveinferior 178 commainferior periodinferior Yacutesmall 182 "
            + "dollarinferior 185 Thornsmall 187 nineinferior zeroinferior Zcaronsmall AEsmall "
            + "Oslashsmall questiondownsmall oneinferior Lslashsmall 201 Cedillasmall 207 OEsmall "
            + "figuredash hyphensuperior 215 exclamdownsmall 217 Ydieresissmall 219 onesuperior "
            + "twosuperior threesuperior foursuperior fivesuperior sixsuperior sevensuperior ninesuperior "
            + "zerosuperior 229 esuperior rsuperior tsuperior 234 isuperior ssuperior dsuperior 241 "
            + "lsuperior Ogoneksmall Brevesmall Macronsmall bsuperior nsuperior msuperior commasuperior "
            + "periodsuperior Dotaccentsmall Ringsmall");

    /** The built-in encoding of the Symbol font. */
    static final int[] SYMBOL_ENCODING = table(null,
            "32 space exclam universal numbersign existential percent ampersand suchthat parenleft "
            + "parenright asteriskmath plus comma minus period slash zero one two three four five six "
            + "seven eight nine colon semicolon less equal greater question congruent Alpha Beta Chi "
            + "Delta Epsilon Phi Gamma Eta Iota theta1 Kappa Lambda Mu Nu Omicron Pi Theta Rho Sigma Tau "
            + "Upsilon sigma1 Omega Xi Psi Zeta bracketleft therefore bracketright perpendicular "
            + "underscore radicalex alpha beta chi delta epsilon phi gamma eta iota phi1 kappa lambda mu "
            + "nu omicron pi theta rho sigma tau upsilon omega1 omega xi psi zeta braceleft bar "
            + "braceright similar 160 Euro Upsilon1 minute lessequal fraction infinity florin club "
            + "diamond heart spade arrowboth arrowleft arrowup arrowright arrowdown degree plusminus "
            + "second greaterequal multiply proportional partialdiff bullet divide notequal equivalence "
            + "approxequal ellipsis arrowvertex arrowhorizex carriagereturn aleph Ifraktur Rfraktur "
            + "weierstrass circlemultiply circleplus emptyset intersection union propersuperset "
            + "reflexsuperset notsubset propersubset reflexsubset element notelement angle gradient "
            + "registerserif copyrightserif trademarkserif product radical dotmath logicalnot logicaland "
            + "logicalor arrowdblboth arrowdblleft arrowdblup arrowdblright arrowdbldown lozenge "
            + "angleleft registersans copyrightsans trademarksans summation parenlefttp parenleftex "
            + "parenleftbt bracketlefttp bracketleftex bracketleftbt bracelefttp braceleftmid braceleftbt "
            + "braceex apple angleright integral integraltp integralex integralbt parenrighttp "
            + "parenrightex parenrightbt bracketrighttp bracketrightex bracketrightbt bracerighttp "
            + "bracerightmid bracerightbt");

    /** The built-in encoding of the ZapfDingbats font. */
    static final int[] ZAPF_DINGBATS_ENCODING = table(null,
            "32 space a1 a2 a202 a3 a4 a5 a119 a118 a117 a11 a12 a13 a14 a15 a16 a105 a17 a18 a19 a20 "
            + "a21 a22 a23 a24 a25 a26 a27 a28 a6 a7 a8 a9 a10 a29 a30 a31 a32 a33 a34 a35 a36 a37 a38 "
            + "a39 a40 a41 a42 a43 a44 a45 a46 a47 a48 a49 a50 a51 a52 a53 a54 a55 a56 a57 a58 a59 a60 "
            + "a61 a62 a63 a64 a65 a66 a67 a68 a69 a70 a71 a72 a73 a74 a203 a75 a204 a76 a77 a78 a79 a81 "
            + "a82 a83 a84 a97 a98 a99 a100 128 a89 a90 a93 a94 a91 a92 a205 a85 a206 a86 a87 a88 a95 a96 "
            + "161 a101 a102 a103 a104 a106 a107 a108 a112 a111 a110 a109 a120 a121 a122 a123 a124 a125 "
            + "a126 a127 a128 a129 a130 a131 a132 a133 a134 a135 a136 a137 a138 a139 a140 a141 a142 a143 "
            + "a144 a145 a146 a147 a148 a149 a150 a151 a152 a153 a154 a155 a156 a157 a158 a159 a160 a161 "
            + "a163 a164 a196 a165 a192 a166 a167 a168 a169 a170 a171 a172 a173 a162 a174 a175 a176 a177 "
            + "a178 a179 a193 a180 a199 a181 a200 a182 241 a201 a183 a184 a197 a185 a194 a198 a186 a195 "
            + "a187 a188 a189 a190 a191");

    /**
     * The Unicode chars of codes 128 to 255 of MacRomanEncoding; for the codes it leaves
     * undefined, the Mac OS Roman character.
     */
    private static final String MAC_ROMAN_UNICODE = "\u00C4\u00C5\u00C7\u00C9\u00D1\u00D6\u00DC\u00E1\u00E0\u00E2\u00E4\u00E3\u00E5\u00E7\u00E9"
            + "\u00E8\u00EA\u00EB\u00ED\u00EC\u00EE\u00EF\u00F1\u00F3\u00F2\u00F4\u00F6\u00F5\u00FA\u00F9"
            + "\u00FB\u00FC\u2020\u00B0\u00A2\u00A3\u00A7\u2022\u00B6\u00DF\u00AE\u00A9\u2122\u00B4\u00A8"
            + "\u2260\u00C6\u00D8\u221E\u00B1\u2264\u2265\u00A5\u00B5\u2202\u2211\u220F\u03C0\u222B\u00AA"
            + "\u00BA\u03A9\u00E6\u00F8\u00BF\u00A1\u00AC\u221A\u0192\u2248\u2206\u00AB\u00BB\u2026 "
            + "\u00C0\u00C3\u00D5\u0152\u0153\u2013\u2014\u201C\u201D\u2018\u2019\u00F7\u25CA\u00FF\u0178"
            + "\u2044\u00A4\u2039\u203A\uFB01\uFB02\u2021\u00B7\u201A\u201E\u2030\u00C2\u00CA\u00C1\u00CB"
            + "\u00C8\u00CD\u00CE\u00CF\u00CC\u00D3\u00D4\uF8FF\u00D2\u00DA\u00DB\u00D9\u0131\u02C6\u02DC"
            + "\u00AF\u02D8\u02D9\u02DA\u00B8\u02DD\u02DB\u02C7";

    private static void addName(String name) {
        // The index is taken before the add, so it equals the name's position in NAMES. addName
        // does not check for duplicates, and a name added twice would map to its later position.
        NAME_INDEX.put(name, Integer.valueOf(NAMES.size()));
        NAMES.add(name);
    }

    /**
     * Builds an encoding table from a base table (null for none) and a list of tokens: a number
     * is the code of the next name, each name is put at the current code, which then goes up by
     * one. Names not yet in the glyph-name table are added to it.
     */
    private static int[] table(int[] base, String tokens) {
        // The base is copied so a derived table never changes the shared ASCII table or another
        // encoding.
        int[] table = base == null ? new int[256] : base.clone();
        // Names before the first number would start at code 0. Every list here begins with a
        // number.
        int code = 0;
        for (String token : tokens.split(" ")) {
            // A token starting with a digit is read as a code. A glyph name starting with a digit,
            // such as the 001.000 names, could not be given through a token list.
            if (Character.isDigit(token.charAt(0))) {
                // A number sets the code of the next name. For example, "127 bullet Euro" puts
                // bullet at 127 and Euro at 128, and a gap leaves the skipped codes at 0
                // (".notdef").
                code = Integer.parseInt(token);
            } else {
                // Names outside the standard list are appended in the order the tables are built,
                // which is the field order.
                if (!NAME_INDEX.containsKey(token)) {
                    addName(token);
                }
                // A list running past code 255 would throw during class initialization, leaving
                // the class unusable.
                table[code++] = NAME_INDEX.get(token).intValue();
            }
        }
        return table;
    }

    /**
     * A name of the standard glyph-name table.
     *
     * @param index an index into the table, e.g. a value of an encoding table
     * @return the glyph name, ".notdef" for index 0
     * @throws IndexOutOfBoundsException when the index lies outside the table
     */
    public static String getName(int index) {
        // Indexes from the encoding tables always lie within the table, since table() adds every
        // name it uses.
        return NAMES.get(index);
    }

    /**
     * The index of a glyph name in the standard glyph-name table.
     *
     * @return the index, or -1 when the table does not hold the name
     */
    static int getIndex(String name) {
        // A name outside the table gives -1. A null name is looked up like any other key.
        Integer index = NAME_INDEX.get(name);
        return index == null ? -1 : index.intValue();
    }

    /**
     * The glyph name of a code in the built-in encoding of the Symbol font.
     *
     * @return the name, ".notdef" when the encoding does not define the code
     */
    public static String getCharNameFromSymbolEncoding(char ch) {
        // Codes from 256 up and codes the encoding leaves at 0 both give ".notdef".
        return ch < 256 ? getName(SYMBOL_ENCODING[ch]) : getName(0);
    }

    /**
     * The Unicode value of a code in the built-in encoding of the Symbol font. The Greek letters
     * Delta, Omega and mu give the Greek code points rather than the increment, ohm and micro
     * signs the glyph list gives their names; the other glyphs give the value of their name
     * (the bracket and arrow pieces and the serif/sans marks in the private use area).
     *
     * @return the Unicode value, 0 when the encoding does not define the code
     */
    public static int getUnicodeFromSymbolEncoding(char ch) {
        String name = getCharNameFromSymbolEncoding(ch);
        // These three are checked before the name lookup so it does not decide their values.
        if ("Delta".equals(name)) {
            return 0x0394;
        } else if ("Omega".equals(name)) {
            return 0x03A9;
        } else if ("mu".equals(name)) {
            return 0x03BC;
        }
        Character c = AdobeCharNames.getCharBasedOnAdobeName(name);
        // A name with no Unicode char gives 0, the same as an undefined code.
        return c == null ? 0 : c.charValue();
    }

    /**
     * The glyph name of a code in the built-in encoding of the ZapfDingbats font ("a1" to
     * "a206" and "space").
     *
     * @return the name, ".notdef" when the encoding does not define the code
     */
    public static String getCharNameFromZapfDingbatsEncoding(char ch) {
        return ch < 256 ? getName(ZAPF_DINGBATS_ENCODING[ch]) : getName(0);
    }

    /**
     * The Unicode value of a code in the built-in encoding of the ZapfDingbats font (mostly the
     * Dingbats block, U+2701 to U+27BE).
     *
     * @return the Unicode value, 0 when the encoding does not define the code
     */
    public static int getUnicodeFromZapfDingbatsEncoding(char ch) {
        // A name with no Unicode char gives 0.
        Character c = AdobeCharNames.getCharBasedOnAdobeName(getCharNameFromZapfDingbatsEncoding(ch));
        return c == null ? 0 : c.charValue();
    }

    /**
     * The Unicode char of a code in MacRomanEncoding. Codes below 128 are ASCII and, like codes
     * above 255, come back unchanged.
     */
    public static char getUnicodeFromMacEncoding(char ch) {
        if (ch < 128 || ch > 255) {
            // Codes below 128 are returned as they are, like codes above 255.
            return ch;
        }
        // The string holds one char per code from 128 to 255, so its length must stay 128.
        return MAC_ROMAN_UNICODE.charAt(ch - 128);
    }
}
