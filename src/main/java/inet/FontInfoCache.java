/*
 * Turns PDF font entries into reusable font descriptions and resizes AWT fonts for measuring text.
 * getFontInfo keeps one FontInfo per base-font name and subtype. Each FontInfo cleans the PDF font
 * name into a font name, a family name and AWT style bits, and lazily measures the width of a
 * space, font metrics and ascent. Metrics come either from a plain AWT Font built from the cleaned
 * name or from the PDF font's own AWT font resized through the static deriveFont cache. That cache
 * is shared by every instance and is emptied only by clearFontDerivals.
 */
package inet;

import com.sun.pdfview.font.OutlineFont;
import com.sun.pdfview.font.PDFFont;
import com.sun.pdfview.font.PDFFontDescriptor;
import com.sun.pdfview.font.PDFGlyph;
import com.sun.pdfview.font.Type0Font;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class FontInfoCache {

    /**
     * Matches exactly six uppercase ASCII letters; normalizeName uses it to recognise the
     * six-letter key that Crystal Reports exports may place after the plus sign.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("[A-Z]{6}");

    /**
     * Keyed by base font name followed by subtype name; an unsynchronized HashMap owned by this
     * instance.
     */
    private HashMap<String,FontInfo> cache = new HashMap<>();
    private boolean isCrystalReportsExport;


    /**
     * The flag is passed on to each FontInfo built later and decides how plus-prefixed names are
     * cut in normalizeName.
     */
    public FontInfoCache(boolean isCrystalReportsExport) {
        this.isCrystalReportsExport = isCrystalReportsExport;
    }

    public FontInfo getFontInfo(PDFFont pdfFont)
    {
        // A null base font becomes the text "null" in the key through string concatenation.
        String key = pdfFont.getBaseFont()+pdfFont.getSubtype().name();
        FontInfo fontInfo = cache.get(key);
        // Built only on the first request for a key, using the flag value current at that moment.
        if(fontInfo == null)
        {
            fontInfo = new FontInfo(pdfFont, isCrystalReportsExport);
            cache.put(key, fontInfo);
        }
        return fontInfo;
    }

    /**
     * Affects only FontInfo objects created afterwards; entries already cached keep the names they
     * were normalized with.
     */
    public void setCrystalReportsExport(boolean isCrystalReportsExport) {
        this.isCrystalReportsExport = isCrystalReportsExport;
    }


    /**
     * Two-level static cache: source font, then the attribute map used to derive it, then the
     * derived font. Inner keys compare by map contents, so equal attribute maps share one entry.
     * Nothing is evicted except by clearFontDerivals.
     */
    private static Map<Font, Map<Object, Font>> derivedFonts = new ConcurrentHashMap<Font, Map<Object, Font>>();



    public static Font deriveFont(Font font, float fontSize)
    {
        // Wraps the size in a one-entry attribute map, e.g. 12f becomes {SIZE=12.0}, so repeated
        // requests for the same font and size reach the same cache entry.
        HashMap<TextAttribute, Object> map = new HashMap<TextAttribute, Object>();
        map.put(TextAttribute.SIZE, Float.valueOf(fontSize));

        return deriveFont(font, map);
    }


    public static Font deriveFont(Font font, HashMap<TextAttribute, Object> param)
    {
        Map<Object, Font>map = derivedFonts.get(font);
        // The size checks only log at debug level; the cache keeps growing past them.
        if(derivedFonts.size()>1000)
            Logger.getRootLogger().debug("Many derivated fonts in the cache, currently "+derivedFonts.size()+". This can be a performance issue!");
        if(map != null)
        {
            if(map.size()>1000)
                Logger.getRootLogger().debug("Many derivated fonts in the cache for one font("+font+"), currently "+map.size()+". This can be a performance issue!");

            // The param map itself is stored as the key, so a caller must not change it after this
            // call or later lookups will miss the entry.
            Font derivedFont = map.get(param);
            if(derivedFont != null)
                return derivedFont;
            return addDerivative(font, param, map);
        } else {
            // First derivation for this source font: its inner map is created and registered
            // before the result is added.
            map = new ConcurrentHashMap<Object, Font>();
            derivedFonts.put(font, map);
            return addDerivative(font, param, map);
        }

    }

    private static Font addDerivative(Font font, HashMap<TextAttribute, Object> param, Map<Object, Font> map) {
        Font derivedFont = font.deriveFont(param);
        map.put(param, derivedFont);
        return derivedFont;
    }

    /**
     * Drops every derived font for every source font; later calls derive them again.
     */
    public static void clearFontDerivals()
    {
        derivedFonts.clear();
    }


    /**
     * FontInfo - helper inner class
     */
    public static class FontInfo{

        private PDFFont.Subtype type;
        private String fontName;
        private String familyName;
        /**
         * AWT style bits built from Font.PLAIN, Font.BOLD and Font.ITALIC.
         */
        private int style;
        /**
         * Cached once in the constructor. Like equals, it leaves the subtype out.
         */
        private int hashCode;
        /**
         * Metrics per integer point size, created on the first getMetrics call.
         */
        private HashMap<Integer, FontMetrics> fontMetricsMap;
        private PDFFont pdfFont;
        /**
         * NaN marks an ascent not yet computed; once set, it holds the ascent per unit of font
         * size.
         */
        private float ascend = Float.NaN;

        public FontInfo(PDFFont pdfFont, boolean isCrystalReportsExport)
        {
            this.pdfFont = pdfFont;
            PDFFont.Subtype type = pdfFont.getSubtype();
            String baseFont = pdfFont.getBaseFont();
            this.type = type;
            // Sets fontName, familyName and the name-derived style bits; this must run before the
            // hash is computed below.
            this.setWinFontNameAndStyle(baseFont, isCrystalReportsExport);
            int style = pdfFont.getStyle();
            // A non-negative style from the PDF font replaces the name-derived bits entirely
            // instead of combining with them; e.g. a name containing Bold with a PDF style of 0
            // ends as Font.PLAIN.
            if(style>=0)
                this.style = style;
            // Computed once here, so fontName, familyName and style must not change afterwards or
            // hashCode would disagree with equals.
            this.hashCode = (fontName != null ?fontName.hashCode():0) + (familyName != null ? familyName.hashCode() : 0) + this.style;
        }

        /**
         * Width of the character ' ' : SPACE
         */
        public double getWSWidth(float fontSize)
        {
            // Both paths scale by fontSize*20 truncated to an int, e.g. 10.5 gives 210. The glyph
            // path multiplies the glyph's x advance by that number, while the fallback returns the
            // negated AWT width of a space at that size.
            try{

                PDFGlyph charGlyph = this.pdfFont.getGlyph(' ', null, false);

                if (charGlyph == null || charGlyph.getShape() == null) {
                    // No glyph or no outline for the space: fall back to AWT metrics.
                    return -(getMetrics((int)(fontSize*20))).charWidth(' ');
                }

                return (charGlyph.getAdvance().getX() * (int)(fontSize*20));
            }catch(IllegalArgumentException iae)
            {
                // The same metrics fallback applies when looking up the glyph throws
                // IllegalArgumentException.
                return -(getMetrics((int)(fontSize*20))).charWidth(' ');
            }
        }

        /**
         * Allows retrieving FontMetrics
         * @param fontSize
         * @return
         */
        public FontMetrics getMetrics(int fontSize)
        {
            // Created lazily, so a FontInfo that never measures text holds no map.
            if(fontMetricsMap == null) {
                fontMetricsMap = new HashMap<Integer, FontMetrics>();
            }
            Integer boxedFontSize = fontSize;
            FontMetrics metrics = fontMetricsMap.get(boxedFontSize);
            if(metrics != null){
                return metrics;
            }
            else{
                Font font;
                // Without an AWT font from the PDF, a new Font is built from the cleaned fontName
                // (not the family name) with this style; otherwise the PDF's font is resized
                // through the shared deriveFont cache.
                Font awtFont = pdfFont.getAWTFont();
                if(awtFont == null) {
                    font = new Font(getFontName(), style, fontSize);
                }
                else{

                    font = deriveFont(awtFont, (float)fontSize);
                }
                metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
                // Cached per size, so e.g. getMetrics(200) from getAscend and getMetrics(210) from
                // getWSWidth keep separate entries.
                fontMetricsMap.put(boxedFontSize, metrics);
                return metrics;
            }
        }



        /**
         * This allows retrieving ascend equivalent for all PDFFonts
         * @param fontSize
         * @return
         */
        public float getAscend(int fontSize)
        {
            // Computed once as ascent per unit of size and then scaled; e.g. a stored 0.9 at size
            // 12 gives 10.8.
            if(Float.isNaN(ascend))
                ascend = getAscend(pdfFont);
            return ascend*fontSize;
        }

        /**
         * Gets the ascend of the font, taking the larger of the font's own
         * ascent and the ascent from the AWT font metrics
         */
        private float getAscend(PDFFont pdfFont) {
            // Fonts that are neither OutlineFont nor Type0Font start from 0, so only the metrics
            // value counts for them.
            float ascend = 0;

            if (pdfFont instanceof OutlineFont)
            {
                ascend = ((OutlineFont)pdfFont).getAscent();
            }
            else if(pdfFont instanceof Type0Font)
            {
                Type0Font font = (Type0Font) pdfFont;
                float sum = 0;
                // A Type0 font's ascent is the mean over its descendant fonts, each computed
                // recursively by this method.
                for(int i = 0;i<font.getDescendantCount();i++)
                {
                    sum +=getAscend(font.getDescendantFont(i));
                }
                ascend = sum/font.getDescendantCount();
            }
            float newAscend;
            // Metrics at size 200 divided by 200 give the ascent per unit size, e.g. a max ascent
            // of 180 yields 0.9. A descendant font gets a throwaway FontInfo built with the
            // Crystal Reports flag off.
            if(pdfFont == this.pdfFont)
                newAscend = getMetrics(200).getMaxAscent()/200f;
            else
                newAscend = new FontInfo(pdfFont, false).getMetrics(200).getMaxAscent()/200f;

            // The larger value wins, e.g. 0.75 from the font and 0.9 from metrics gives 0.9.
            return Math.max(ascend, newAscend);
        }


        private void setWinFontNameAndStyle(String pdfFontName, boolean isCrystalReportsExport)
        {
            // fontName is the normalized base font; familyName starts from it or from the
            // descriptor and is then stripped of style words.
            this.fontName = normalizeName(pdfFontName, isCrystalReportsExport);
            PDFFontDescriptor descriptor = pdfFont.getDescriptor();


            String lowerCaseName = this.fontName.toLowerCase();

            int style = Font.PLAIN;

            // indexOf > 0 ignores a match at the very start, so a name beginning with "Bold" sets
            // no bit here; the family-name stripping below still catches it.
            style|=(lowerCaseName.indexOf("bold")>0)?Font.BOLD:0;
            style|=(lowerCaseName.indexOf("italic")>0)?Font.ITALIC:0;
            style|=(lowerCaseName.indexOf("oblique")>0)?Font.ITALIC:0;

            // A distinct family name from the descriptor is preferred.
            if ( descriptor != null && descriptor.getFontFamilyName() != null && ! descriptor.getFontFamilyName().equals ( descriptor.getFontName() ) ) { // test if may have family name
                this.familyName = normalizeName(descriptor.getFontFamilyName(), isCrystalReportsExport);
            } else {
                this.familyName = this.fontName;
            }

            // strip any bold pattern
            int boldIndex = this.familyName.toLowerCase().indexOf("bold");
            // Only the first case-insensitive "bold" is removed, and removing it also sets BOLD.
            if(boldIndex != -1){
                this.familyName = this.familyName.substring(0, boldIndex) + this.familyName.substring(boldIndex + "bold".length());
                style|=Font.BOLD;

            }

            this.familyName = this.familyName.trim ();
            // cut ROMAN off if it is behind the name, unless it is a Times font
            if(this.familyName.toLowerCase().endsWith("roman") && !this.familyName.toLowerCase().contains("times"))
                this.familyName = this.familyName.substring(0, this.familyName.length()-"roman".length()).trim();

            // cut REGULAR off if it is behind the name
            if(this.familyName.toLowerCase().endsWith("regular"))
                this.familyName = this.familyName.substring(0, this.familyName.length()-"regular".length()).trim();

            // strip any italic pattern
            int italicIndex = this.familyName.toLowerCase().indexOf("italic");
            // Italic is checked first; oblique is looked for only when no italic is present.
            // Example: fontName "BookAntiqua Italic" becomes family "BookAntiqua" here and "Book
            // Antiqua" after the segment split below.
            if(italicIndex != -1)
            {
                this.familyName = (this.familyName.substring(0, italicIndex) + this.familyName.substring(italicIndex + "italic".length())).trim();
                style|=Font.ITALIC;
            }
            else
            {
                italicIndex = this.familyName.toLowerCase().indexOf("oblique");
                if(italicIndex != -1)
                {
                    this.familyName = (this.familyName.substring(0, italicIndex) + this.familyName.substring(italicIndex + "oblique".length())).trim();
                    style|=Font.ITALIC;
                }
            }


            // cut the suffix MT off from Arial MT
            if(this.familyName.matches(".*\\p{javaLowerCase}(MT|PS)$"))
                this.familyName = this.familyName.substring(0, this.familyName.length()-2).trim();

            // seperate segments in a font-name
            this.familyName = this.familyName.replaceAll("([a-z])([A-Z])(?=[a-z])", "$1 $2").trim();

            // this.style is still 0 when the constructor calls this method, so the OR simply
            // stores the name-derived bits.
            this.style|=style;
        }


        /**
         * Helper for removing uncrustables from font key strings
         */
        private static String normalizeName(String name, boolean isCrystalReportsExport) {
            // A font without a base font name gets an empty name.
            if (name == null) {
                return "";
            }

            int firstPlus;
            if((firstPlus = name.indexOf('+')) != -1) {

                // With more than one plus, e.g. "AB+CD+EF" is cut to "AB+CD", leaving firstPlus at
                // the only plus that remains.
                int lastPlus = name.lastIndexOf('+');

                // if there is more than one plus, cut off everything from the last plus on
                if(lastPlus != firstPlus)
                    name = name.substring(0, lastPlus);

                // Crystal-Reports writes to different patterns to the key
                // if the key is at the last position we do not care about it(report viewer ignores it too)
                if(isCrystalReportsExport){
                    // A key at the end is dropped, e.g. "Arial+" becomes "Arial".
                    if(firstPlus == name.length()-1)
                        name = name.substring(0, firstPlus);

                    // we have to check if 6 uppercase letters and pluses are the only chars after the key
                    // if there is more than those chars we only use the string after the key
                    else{
                        String nameAfterPlus = name.substring(firstPlus+1);
                        // if there are only 6 chars in the left array and it's uppercase
                        if((nameAfterPlus.length()==6) && KEY_PATTERN.matcher(nameAfterPlus).matches() && (firstPlus!=6)){
                            name = name.substring(0, firstPlus);
                        }
                        else{
                            name = nameAfterPlus;
                        }
                    }
                }
                // use the string after the plus
                else{
                    // e.g. "ABCDEF+Arial-Bold" becomes "Arial-Bold", and then "Arial Bold" after
                    // the separator replacement below.
                    if(firstPlus<name.length()-1)
                        name = name.substring(firstPlus+1);
                    // plus is at last position
                    else{
                        name = name.substring(0, firstPlus);
                    }
                }
                // Every Courier variant collapses to one name, so e.g. "Courier-Bold" loses its
                // Bold before any style is read from it.
                if (name.startsWith("Courier"))
                    name = "Courier";
            }
            else{
                if (name.startsWith("Courier"))
                    name = "Courier";
            }

            // replace - and , by a space because they're likely a separator
            if(name.indexOf('-')!=-1)
                name = name.replace('-', ' ');
            if(name.indexOf(',')!=-1)
                name = name.replace(',', ' ');
            // #20 is the PDF name escape for a space.
            if(name.indexOf('#')!=-1 && name.contains("#20"))
                name = name.replaceAll("#20", " ");

            return name;
        }

        public String getFamilyName() {
            return this.familyName;
        }

        public int getStyle() {
            return style;
        }

        public PDFFont.Subtype getType() {
            return type;
        }

        public String getFontName() {
            return fontName;
        }

        @Override
        public boolean equals(Object o) {
            // Compares name, family and style only; the wrapped PDFFont plays no part, matching
            // the cached hash.
            if(!(o instanceof FontInfo))
                return false;
            FontInfo other = (FontInfo)o;

            if(fontName != null?!fontName.equals(other.fontName):other.fontName!=null)
                return false;
            if(familyName!=null?!familyName.equals(other.familyName):other.familyName!=null)
                return false;
            if(style != other.style)
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }
}
