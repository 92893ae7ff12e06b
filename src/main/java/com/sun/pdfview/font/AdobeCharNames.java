package com.sun.pdfview.font;

/**
 * Unicode chars of glyph names: the names of the standard glyph-name table of
 * {@link FontSupport} (every name its encoding tables use, with the Symbol and ZapfDingbats
 * names), with the values of the Adobe Glyph List (the ZapfDingbats glyph list for the "a"
 * names), and names of the form {@code uniXXXX} and {@code uXXXX} to {@code uXXXXXX}.
 */
public class AdobeCharNames {

    /**
     * The Unicode char of each name of the standard glyph-name table, at the name's index;
     * 0 where the name has none (".notdef" and the CFF strings that are no glyph names).
     */
    private static final String UNICODE =
            "\u0000 !\"#$%&\u2019()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_\u2018abcdefg"
            + "hijklmnopqrstuvwxyz{|}~\u00A1\u00A2\u00A3\u2044\u00A5\u0192\u00A7\u00A4'\u201C\u00AB\u2039"
            + "\u203A\uFB01\uFB02\u2013\u2020\u2021\u00B7\u00B6\u2022\u201A\u201E\u201D\u00BB\u2026\u2030"
            + "\u00BF`\u00B4\u02C6\u02DC\u00AF\u02D8\u02D9\u00A8\u02DA\u00B8\u02DD\u02DB\u02C7\u2014"
            + "\u00C6\u00AA\u0141\u00D8\u0152\u00BA\u00E6\u0131\u0142\u00F8\u0153\u00DF\u00B9\u00AC\u00B5"
            + "\u2122\u00D0\u00BD\u00B1\u00DE\u00BC\u00F7\u00A6\u00B0\u00FE\u00BE\u00B2\u00AE\u2212\u00F0"
            + "\u00D7\u00B3\u00A9\u00C1\u00C2\u00C4\u00C0\u00C5\u00C3\u00C7\u00C9\u00CA\u00CB\u00C8\u00CD"
            + "\u00CE\u00CF\u00CC\u00D1\u00D3\u00D4\u00D6\u00D2\u00D5\u0160\u00DA\u00DB\u00DC\u00D9\u00DD"
            + "\u0178\u017D\u00E1\u00E2\u00E4\u00E0\u00E5\u00E3\u00E7\u00E9\u00EA\u00EB\u00E8\u00ED\u00EE"
            + "\u00EF\u00EC\u00F1\u00F3\u00F4\u00F6\u00F2\u00F5\u0161\u00FA\u00FB\u00FC\u00F9\u00FD\u00FF"
            + "\u017E\uF721\uF6F8\uF724\uF6E4\uF726\uF7B4\u207D\u207E\u2025\u2024\uF730\uF731\uF732\uF733"
            + "\uF734\uF735\uF736\uF737\uF738\uF739\uF6E2\uF6DE\uF6E8\uF73F\uF6E9\uF6EA\uF6E0\uF6EB\uF6EC"
            + "\uF6ED\uF6EE\uF6EF\u207F\uF6F0\uF6F1\uF6F2\uF6F3\uFB00\uFB03\uFB04\u208D\u208E\uF6F6\uF6E6"
            + "\uF760\uF761\uF762\uF763\uF764\uF765\uF766\uF767\uF768\uF769\uF76A\uF76B\uF76C\uF76D\uF76E"
            + "\uF76F\uF770\uF771\uF772\uF773\uF774\uF775\uF776\uF777\uF778\uF779\uF77A\u20A1\uF6DC\uF6DD"
            + "\uF6FE\uF7A1\uF7A2\uF6F9\uF6FD\uF6FF\uF7A8\uF6F4\uF6F5\uF6F7\uF7AF\u2012\uF6E5\uF6FB\uF6FC"
            + "\uF7B8\uF7BF\u215B\u215C\u215D\u215E\u2153\u2154\u2070\u2074\u2075\u2076\u2077\u2078\u2079"
            + "\u2080\u2081\u2082\u2083\u2084\u2085\u2086\u2087\u2088\u2089\uF6DF\uF6E3\uF6E7\uF6E1\uF7E0"
            + "\uF7E1\uF7E2\uF7E3\uF7E4\uF7E5\uF7E6\uF7E7\uF7E8\uF7E9\uF7EA\uF7EB\uF7EC\uF7ED\uF7EE\uF7EF"
            + "\uF7F0\uF7F1\uF7F2\uF7F3\uF7F4\uF7F5\uF7F6\uF6FA\uF7F8\uF7F9\uF7FA\uF7FB\uF7FC\uF7FD\uF7FE"
            + "\uF7FF\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u20AC\u2200"
            + "\u2203\u220B\u2217\u2245\u0391\u0392\u03A7\u2206\u0395\u03A6\u0393\u0397\u0399\u03D1\u039A"
            + "\u039B\u039C\u039D\u039F\u03A0\u0398\u03A1\u03A3\u03A4\u03A5\u03C2\u2126\u039E\u03A8\u0396"
            + "\u2234\u22A5\uF8E5\u03B1\u03B2\u03C7\u03B4\u03B5\u03C6\u03B3\u03B7\u03B9\u03D5\u03BA\u03BB"
            + "\u03BD\u03BF\u03C0\u03B8\u03C1\u03C3\u03C4\u03C5\u03D6\u03C9\u03BE\u03C8\u03B6\u223C\u03D2"
            + "\u2032\u2264\u221E\u2663\u2666\u2665\u2660\u2194\u2190\u2191\u2192\u2193\u2033\u2265\u221D"
            + "\u2202\u2260\u2261\u2248\uF8E6\uF8E7\u21B5\u2135\u2111\u211C\u2118\u2297\u2295\u2205\u2229"
            + "\u222A\u2283\u2287\u2284\u2282\u2286\u2208\u2209\u2220\u2207\uF6DA\uF6D9\uF6DB\u220F\u221A"
            + "\u22C5\u2227\u2228\u21D4\u21D0\u21D1\u21D2\u21D3\u25CA\u2329\uF8E8\uF8E9\uF8EA\u2211\uF8EB"
            + "\uF8EC\uF8ED\uF8EE\uF8EF\uF8F0\uF8F1\uF8F2\uF8F3\uF8F4\uF8FF\u232A\u222B\u2320\uF8F5\u2321"
            + "\uF8F6\uF8F7\uF8F8\uF8F9\uF8FA\uF8FB\uF8FC\uF8FD\uF8FE\u2701\u2702\u2703\u2704\u260E\u2706"
            + "\u2707\u2708\u2709\u261B\u261E\u270C\u270D\u270E\u270F\u2710\u2711\u2712\u2713\u2714\u2715"
            + "\u2716\u2717\u2718\u2719\u271A\u271B\u271C\u271D\u271E\u271F\u2720\u2721\u2722\u2723\u2724"
            + "\u2725\u2726\u2727\u2605\u2729\u272A\u272B\u272C\u272D\u272E\u272F\u2730\u2731\u2732\u2733"
            + "\u2734\u2735\u2736\u2737\u2738\u2739\u273A\u273B\u273C\u273D\u273E\u273F\u2740\u2741\u2742"
            + "\u2743\u2744\u2745\u2746\u2747\u2748\u2749\u274A\u274B\u25CF\u274D\u25A0\u274F\u2750\u2751"
            + "\u2752\u25B2\u25BC\u25C6\u2756\u25D7\u2758\u2759\u275A\u275B\u275C\u275D\u275E\u2768\u2769"
            + "\u276A\u276B\u276C\u276D\u276E\u276F\u2770\u2771\u2772\u2773\u2774\u2775\u2761\u2762\u2763"
            + "\u2764\u2765\u2766\u2767\u2663\u2666\u2665\u2660\u2460\u2461\u2462\u2463\u2464\u2465\u2466"
            + "\u2467\u2468\u2469\u2776\u2777\u2778\u2779\u277A\u277B\u277C\u277D\u277E\u277F\u2780\u2781"
            + "\u2782\u2783\u2784\u2785\u2786\u2787\u2788\u2789\u278A\u278B\u278C\u278D\u278E\u278F\u2790"
            + "\u2791\u2792\u2793\u2794\u2192\u2194\u2195\u2798\u2799\u279A\u279B\u279C\u279D\u279E\u279F"
            + "\u27A0\u27A1\u27A2\u27A3\u27A4\u27A5\u27A6\u27A7\u27A8\u27A9\u27AA\u27AB\u27AC\u27AD\u27AE"
            + "\u27AF\u27B1\u27B2\u27B3\u27B4\u27B5\u27B6\u27B7\u27B8\u27B9\u27BA\u27BB\u27BC\u27BD\u27BE";

    /**
     * The char a glyph name stands for. A name of the glyph-name table gives its char;
     * {@code uniXXXX} (four upper-case hex digits, or more groups of four of which the first
     * counts) and {@code uXXXX} to {@code uXXXXXX} give the code point, when it lies in the
     * Basic Multilingual Plane and is no surrogate.
     *
     * @param name a glyph name, e.g. "Adieresis", "a12" or "uni20AC"
     * @return the char, or null for null, an unknown name or a code point a char cannot hold
     */
    public static Character getCharBasedOnAdobeName(String name) {
        if (name == null) {
            return null;
        }
        int index = FontSupport.getIndex(name);
        if (index >= 0) {
            char c = UNICODE.charAt(index);
            return c == 0 ? null : Character.valueOf(c);
        }
        int value = -1;
        if (name.startsWith("uni") && name.length() >= 7 && (name.length() - 3) % 4 == 0) {
            value = parseHex(name.substring(3, 7));
        } else if (name.startsWith("u") && name.length() >= 5 && name.length() <= 7) {
            value = parseHex(name.substring(1));
        }
        if (value < 0 || value > 0xFFFF || (value >= 0xD800 && value <= 0xDFFF)) {
            return null;
        }
        return Character.valueOf((char) value);
    }

    /** The value of upper-case hex digits, -1 when the text holds another char. */
    private static int parseHex(String digits) {
        int value = 0;
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            if (c >= '0' && c <= '9') {
                value = value * 16 + c - '0';
            } else if (c >= 'A' && c <= 'F') {
                value = value * 16 + c - 'A' + 10;
            } else {
                return -1;
            }
        }
        return value;
    }
}
