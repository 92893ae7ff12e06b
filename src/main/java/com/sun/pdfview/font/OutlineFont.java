/*
 * Supplies per-character widths and outlines for outline-based PDF fonts, and builds an AWT Font
 * from them by assembling a TrueType font in memory. The constructor reads widths from the font
 * dictionary, and getGlyph pairs each width with an outline from the subclass getOutline methods.
 * getAWTFont calls createFont once per instance. createFont first runs checkUnicodeMapping, which
 * gives duplicate or unmappable glyphs fallback code points from U+E000 upward. It then scans the
 * char code range, collects outlines keyed by Unicode, writes the TrueType tables including a
 * format 4 cmap, and caches the loaded font in a static map keyed by a name built from the base
 * font and a content hash.
 */
package com.sun.pdfview.font;

import com.sun.pdfview.PDFObject;
import com.sun.pdfview.PDFTextFormat;
import com.sun.pdfview.font.ttf.TTFUnit;
import com.sun.pdfview.font.ttf.TrueTypeFont;
import com.sun.pdfview.font.ttf.cmap.CMapFormat4;
import com.sun.pdfview.font.ttf.glyph.GlyfConversionMap;
import com.sun.pdfview.font.ttf.glyph.GlyfSimpleDyn;
import com.sun.pdfview.font.ttf.table.CmapTable;
import com.sun.pdfview.font.ttf.table.GlyfTable;
import com.sun.pdfview.font.ttf.table.HeadTable;
import com.sun.pdfview.font.ttf.table.HheaTable;
import com.sun.pdfview.font.ttf.table.HmtxTable;
import com.sun.pdfview.font.ttf.table.LocaTable;
import com.sun.pdfview.font.ttf.table.MaxpTable;
import com.sun.pdfview.font.ttf.table.NameTable;
import com.sun.pdfview.font.ttf.table.OS2Table;
import com.sun.pdfview.font.ttf.table.PostTable;

import inet.PDFFontToUnicodeMap;
import inet.elements.TextWrapper;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Base class for fonts whose glyphs are described by outlines.
 */
public abstract class OutlineFont extends PDFFont {
  /**
   * Directory for debug copies of generated fonts; when null, createFont neither writes the font
   * bytes nor logs the table dumps.
   */
  protected static File DUMP_FONT_PATH;
  
  static {
    String v = null;
    // A SecurityException from a restricted environment leaves the property unset, so dumping
    // stays off.
    try {
      v = System.getProperty("dumpFontPath");
    } catch (SecurityException e) {
    }
    if (v == null) {
      DUMP_FONT_PATH = null;
    } else {
      DUMP_FONT_PATH = new File(v);
      // The directory is created when the class loads; the result of mkdirs is not checked.
      DUMP_FONT_PATH.mkdirs();
    }
  }

  /* font fields */
  /** the first character described in the widths array */
  private int firstChar = -1;
  /** the last character described in the widths array */
  private int lastChar = -1;
  /** the widths for characters from firstChar to lastChar */
  private float widths[];

  /**
   * Cache für die erzeugten awtFonts
   */
  private static final Map<String, FontInfo> KNOWN_FONTS = new HashMap<String, FontInfo>();

  /**
   * Each new cache entry takes the next value, so newer entries start with higher counters; a
   * cache hit raises only that entry's counter, and eviction removes the entry with the lowest
   * counter.
   */
  private static long FONT_USAGE_COUNTER = Long.MIN_VALUE;

  /**
   * Once an insertion pushes the cache past this size, exactly one entry is evicted, so the cache
   * holds at most this many entries after each createFont.
   */
  private static int FONT_CACHE_SIZE = 100;
  /**
   * Longer base names are cut to this length, and the full name's hash is folded into the font
   * hash so that two long names sharing a prefix still get different keys.
   */
  private static int MAX_BASENAME_LENGTH_FOR_EXPORT = 20;

  /**
   * font and created are read and written under synchronized(this) in getAWTFont; setParent clears
   * both so that the font is rebuilt on next use.
   */
  private Font font;
  private boolean created;

  /**
   * Creates a new instance of the OutlineFont and reads the first char,
   * last char and widths from the font object.
   *
   * @param theBaseFont the base font to which this font maps
   * @param fontObj the PDFObject with the information from the font
   * @param desc the PDFFontDescriptor
   */
  public OutlineFont(String theBaseFont, PDFObject fontObj,
                        PDFFontDescriptor desc) throws IOException {
    super(theBaseFont, desc);

    PDFObject fcobj = fontObj.getDictRef("FirstChar");
    PDFObject lcobj = fontObj.getDictRef("LastChar");
    PDFObject widthObj = fontObj.getDictRef("Widths");
    if (fcobj != null) {
      firstChar = fcobj.getIntValue();
    }
    if (lcobj != null) {
      lastChar = lcobj.getIntValue();
    }
    if (widthObj != null) {
      PDFObject wobj[] = widthObj.getArray();
      widths = new float[wobj.length];
      for (int i = 0; i < wobj.length; i++) {
        // Widths are stored in em units, for example a dictionary width of 500 divided by 1000
        // gives 0.5.
        widths[i] = wobj[i].getFloatValue() / getDefaultWidth();
      }
    }
  }

  /**
   * Gets the first Char index in the encoding scheme that is described in
   * widths.
   *
   * @return the first Char index in the encoding.
   */
  public int getFirstChar() {
    return firstChar;
  }

  /**
   * Gets the last Char index in the encoding scheme that is described in
   * widths.
   *
   * @return the last Char index in the encoding.
   */
  public int getLastChar() {
    return lastChar;
  }

  public int getDefaultWidth() {
    return 1000;
  }
  
  public int getCharCount() {
	// The count includes both ends, for example FirstChar 32 and LastChar 126 give 95.
	return getLastChar()-getFirstChar()+1;
  }

  /**
   * Gets the width of the specified character.
   *
   * @param ch the character
   *
   * @return the width of the indicated character
   */
  public float getWidth(char ch, String glyphName) {

    // Only the low byte of ch is used, for example ch 0x0141 with firstChar 32 gives index 0x41 -
    // 32 = 33. Codes outside the Widths array fall back to the descriptor's MissingWidth, or 0
    // without a descriptor.
    int index = (ch & 0xff) - getFirstChar();
    if ((index >=0) && (widths != null) && (index < widths.length)) {
        return widths[index]; 
    } else {
      PDFFontDescriptor descriptor = getDescriptor();
      if (descriptor != null) {
        return descriptor.getMissingWidth();
      } else {
        return 0;
      }
    }
  }

  /**
   * Gets the glyph for the specified character.
   *
   * @param ch the character
   *
   * @return the glyph with its outline and advance
   */
  @Override
  public PDFGlyph getGlyph(char ch, String glyphName, boolean vertical) {
    // get the raw glyph shape
    GeneralPath shape = null;
    // The width is computed once and used both as the advance and as the argument to whichever
    // getOutline variant supplies the shape.
    float width = getWidth(ch, glyphName);

    // A named glyph is tried first, and lookup by char code is the fallback when the name yields
    // no outline.
    if (glyphName != null)
      shape = getOutline(glyphName, width);
    if (shape == null) {
      // if no raw shape, try to find the java font
      if (this instanceof CIDFontType2 &&  ((CIDFontType2) this).getNativeFont()==null) {
    	  // A CIDFontType2 without a native font first tries the Java font, and still falls back
    	  // to getOutline(ch, width) if that returns null.
    	  shape = ((CIDFontType2)this).getGlyphFromJavaFont(ch, vertical);
      } 
        if (shape==null)
          shape = getOutline(ch, width);
    } 

    // create a matched glyph
    Point2D.Float advance = new Point2D.Float(width, 0);

    // The advance is always horizontal, even when vertical is true.
    return new PDFGlyph(ch, glyphName, shape, advance);
  }

  protected abstract GeneralPath getOutline(String glyphName, float width);

  protected abstract GeneralPath getOutline(char ch, float width);

  /**
   * Gets an AWT Font which matches this PDF Font. The font is created once
   * and cached.
   *
   * @return an AWT Font
   */
  @Override
  public final Font getAWTFont() {

    synchronized (this) {
      if (!created) {
        try {
          // Built at most once per parent: created is set even after an exception, so a failed
          // build is not retried and this method then returns null.
          font = createFont();
        } catch (IOException e) {
          Logger.getRootLogger().warn("Font generating failure " + this.getBaseFont(), e);
        } catch (FontFormatException e) {
          Logger.getRootLogger().warn("Font generating failure " + this.getBaseFont(), e);
        }
        created = true;
      }
    }
    return font;
  }

  /**
   * Creates an AWT Font which matches this PDF Font. Non-embedded CID fonts
   * are mapped to a logical AWT font family; otherwise a TrueType font is
   * built from the glyph outlines.
   *
   * @return an AWT Font
   * @throws FontFormatException
   * @throws IOException
   */
  protected final Font createFont() throws IOException, FontFormatException {

    final PDFFont parent = getParent();
    // A non-embedded CIDFontType0 under a Type0 parent has no outlines to export, so it is mapped
    // to a logical AWT family at size 1; the fixed-pitch flag is tested before the serif flag and
    // so takes priority.
    if (parent != null && parent.getSubtype() == PDFFont.Subtype.Type0 && getSubtype() == PDFFont.Subtype.CIDFontType0) {
      final PDFFontDescriptor d = this.getDescriptor();
      if (d != null && d.getFontFile() == null && d.getFontFile3() == null) {
        //Schriftart ist nicht eingebettet, wird als Wildcard genutzt :-/

        int flags = d.getFlags();
        String familyName;
        // flag 1: fixed pitch, flag 2: serif
        if ((flags & PDFFontDescriptor.FIXED_PITCH) != 0) {
          familyName = "Monospaced";
        } else if ((flags & PDFFontDescriptor.SERIF) != 0) {
          familyName = "Serif";
        } else {
          familyName = "SansSerif";
        }
        return new Font(familyName, getStyle(), 1);
      }
    }

    Logger log = Logger.getLogger(OutlineFont.class);
    //Ersetze alle defekten Zeichen (dann brauchen wir sie nicht exportieren!)
    this.checkUnicodeMapping();
    
    // Decides how mapCharacter reads each code below; it is computed the same way in
    // checkUnicodeMapping so that both scans map codes alike.
    final boolean twoByteCharcode = this.hasTwoByteCode();

    int firstUseableCharCode = getFirstCharForFontExportToTrueType();
    int lastUseableCharCode = getLastCharForFontExportToTrueType();
    // When the range is unusable, the whole 16-bit range is scanned. For example, an absent
    // FirstChar of -1 cast to char becomes 0xFFFF, so the scan falls back to 0 through 0xFFFF.
    if (lastUseableCharCode == 0 || lastUseableCharCode < firstUseableCharCode || firstUseableCharCode == 0xFFFF) {
      firstUseableCharCode = 0;
      lastUseableCharCode = 0xFFFF;
    }
    if (lastUseableCharCode == 0xFFFF) {
      log.debug("First Char/Last Char not available for font " + this.getBaseFont() + ". Checking all Character-Codes. This can be very slow!");
    }
    final GlyfConversionMap glyphMap = new GlyfConversionMap();
    int hashCode = 0;

    // The hash mixes every char code and its mapped Unicode, including codes skipped below, so
    // fonts that differ only in mapping still get different cache names.
    for (int charCode = firstUseableCharCode; charCode <= lastUseableCharCode; charCode++) {
      final char ch = (char) charCode;

      // update hashcode
      final char u = mapCharacter(ch, twoByteCharcode, true);
      hashCode = (hashCode * 31 + ch) * 31 + u;
      // 0xFFFF marks an unmapped code, and a Unicode of 0 is accepted only for char code 0.
      if (u == '\uffff') {
        continue;
      }
      if (u == 0 && ch != 0) {
        continue;
      }

      final PDFGlyph glyph = getGlyphForFontExportToTrueType(ch);
      if (glyph == null) {
        continue;
      }
      final GeneralPath shape = glyph.getShape();
      if (shape == null) {
        continue;
      }

      // Keyed by Unicode, so the TrueType font is addressed by Unicode rather than by PDF char
      // code.
      glyphMap.add(u, shape, glyph.getAdvance().getX());
    }
    clearCache();
    //always add the missing character
    boolean missingCharInMap = glyphMap.ensureMissingCharExists();
    hashCode = hashCode * 31 + glyphMap.getHashCode();

    String baseFont = getBaseFont();
    // Strips a subset tag, so "ABCDEF+Helvetica" becomes "Helvetica"; a '+' at the very end leaves
    // the name unchanged.
    final int idx = baseFont.indexOf('+');
    if (idx > -1 && idx < baseFont.length() - 1) {
      baseFont = baseFont.substring(idx + 1);
    }

    if (baseFont.length() > MAX_BASENAME_LENGTH_FOR_EXPORT) {
      // truncate font name
      hashCode = hashCode * 31 ^ baseFont.hashCode();
      baseFont = baseFont.substring(0, MAX_BASENAME_LENGTH_FOR_EXPORT);
    }
    // Serves both as the cache key and as the string written into the name table.
    final String fontName = baseFont + "_" + Integer.toHexString(hashCode);

    int fontCounter = 0;
    char minUnicode = 0;
    // now assign unicodes to all glyphs
    int lastUnicode = -1;

    //Font properties
    int ascent, rightSideBearingMin;
    // Running total and count of positive advances, used for the OS/2 average char width.
    long sumAdvanceWidth = 0;
    int advanceWidths = 0;
    rightSideBearingMin = Short.MAX_VALUE;
    //##################################################################
    //###### Erzeuge den font ##########################################
    //##################################################################
    final HmtxTable hmtx = new HmtxTable(glyphMap.size());
    final LocaTable loca = new LocaTable(glyphMap.size(), true);
    final GlyfTable glyf = new GlyfTable(loca, glyphMap.size());

    int u;

    final CMapFormat4 cmapF4 = new CMapFormat4((short) 0);
    int lastSegChar = -1;
    int glyphIdDiff = 0;

    for (Map.Entry<Character, GlyfSimpleDyn> entry : glyphMap.entrySet()) {
      final GlyfSimpleDyn glyph = entry.getValue();
      u = entry.getKey();

      // Runs of keys that each rise by one form a segment, and glyphIdDiff holds glyphId minus
      // Unicode. Trace with keys 0, 65, 66, 70: key 0 gets id 0 with delta 0; key 65 has a gap of
      // 64, so segment 0..0 is flushed and the delta becomes -64, giving 65-64 = id 1; key 66
      // gives id 2; key 70 flushes segment 65..66 with delta -64, and the new delta of -67 gives
      // id 3.
      final int diff = u - lastUnicode - 1;
      if (diff != 0) {//new segment
        if (lastSegChar != -1) {
          cmapF4.addSegment((short) lastSegChar, (short) lastUnicode, (short) glyphIdDiff);
          lastSegChar = -1;
        }
      }
      glyphIdDiff -= diff;

      // Records the first nonzero key as the lowest Unicode for the OS/2 table.
      if (u > 0 && minUnicode == 0) {
        minUnicode = (char) u;
      }
      if (lastSegChar == -1) {
        lastSegChar = u;
      }
      lastUnicode = u;

      glyf.setGlyph(fontCounter, glyph);

      // create the horizontal metrics for this glyph
      short advance = TTFUnit.toUnits(glyph.getAdvanceWidth());
      hmtx.setAdvanceWidth(fontCounter, advance);
      hmtx.setLeftSideBearing(fontCounter, glyph.getMinX());

      //advance
      if (advance > 0) {
        advanceWidths++;
        sumAdvanceWidth += advance;
      }
      int rsb = advance - glyph.getMaxX();
      rightSideBearingMin = (short) Math.min(rightSideBearingMin, rsb);

      fontCounter++;
    }
    // Flushes the last run, which no later gap closes.
    if (lastSegChar != -1) {//Flush segments
      cmapF4.addSegment((short) lastSegChar, (short) lastUnicode, (short) glyphIdDiff);
    }
    //////////////// Erzeuge den Font /////////////////
    HeadTable headt = new HeadTable();
    // 1 << 16 is 1.0 in the 16.16 fixed-point revision field.
    headt.setFontRevision(1 << 16);
    headt.setUnitsPerEm((short) TTFUnit.UNITS_PER_EM);

    headt.setXMin((short) glyphMap.getXMin());
    headt.setYMin((short) glyphMap.getYMin());
    headt.setXMax((short) glyphMap.getXMax());
    headt.setYMax((short) glyphMap.getYMax());
    // In the TrueType head table, index-to-loc format 1 declares long (32-bit) loca offsets.
    headt.setIndexToLocFormat((short) 1);
    headt.setLowestRecPPem((short) 8);

    final HheaTable hhea = new HheaTable();
    // Every glyph gets a full metric record, so the long-metrics count equals the glyph count.
    hhea.setNumOfLongHorMetrics((short) fontCounter);
    hhea.setAdvanceWidthMax(TTFUnit.toUnits(glyphMap.getMaxAdvanceWidth()));

    PDFFontDescriptor fd = getDescriptor();
    // The descriptor ascent is in thousandths of an em and is converted to font units; a zero or
    // missing ascent falls back to the highest glyph point. Descent is handled the same way with
    // the lowest point.
    float fontAscent = fd != null ? fd.getAscent() / 1000f : 0;
    ascent = fontAscent == 0f ? glyphMap.getYMax() : (int) TTFUnit.toUnits(fontAscent);
    hhea.setAscent((short) (ascent));

    hhea.setDescent((short) (getDescent() == 0f ? glyphMap.getYMin() : (int) TTFUnit.toUnits(getDescent())));
    hhea.setCaretSlopeRise((short) 1);
    hhea.setXMaxExtent((short) glyphMap.getXMax());
    hhea.setMinLeftSideBearing((short) glyphMap.getXMin());
    hhea.setMinRightSideBearing((short) rightSideBearingMin);

    MaxpTable maxp = new MaxpTable();
    maxp.setNumGlyphs((short) fontCounter);
    maxp.setMaxPoints((short) glyphMap.getMaxPointNum());
    maxp.setMaxContours((short) glyphMap.getMaxContourNum());

    // The cache is checked only after the metric tables are built. On a hit, the cached font is
    // returned and the rest of the build, including the listener and the dump, is skipped.
    synchronized (KNOWN_FONTS) {
      FontInfo fi = KNOWN_FONTS.get(fontName);
      if (fi != null) {
        fi.usageCounter++;
        return fi.font;
      }

      NameTable name = new NameTable();
      // Name records IDs 0 through 14 are written for Windows (platform 3, encoding 1, language
      // 1033) and for Macintosh (1, 0, 0): ID 2 is "Regular", ID 5 is the version, and all others
      // carry fontName.
      short[] platformIds = new short[] { 3, 1 };
      for (short platformId : platformIds) {
        short encodingId = (short) (platformId == 3 ? 1 : 0);
        short languageId = (short) (platformId == 3 ? 1033 : 0);
        for (short i = 0; i <= 14; i++) {
          switch (i) {
          case 2:
            name.addRecord(platformId, encodingId, languageId, i, "Regular");
            break;
          case 5:
            name.addRecord(platformId, encodingId, languageId, i, "Version 1.0000");
            break;
          default:
            name.addRecord(platformId, encodingId, languageId, i, fontName);
          }
        }
      }
      PostTable post = new PostTable();
      if (fontCounter<=2) {
        post.setIsFixedPitch(hmtx.getAdvance(1));
      }

      OS2Table os2 = new OS2Table();
      // Windows ascent is at least 1024 units; the descents are negated because the OS/2 fields
      // take them as positive distances.
      os2.setUsWinAscent(Math.max(hhea.getAscent(), 1024));
      os2.setUsWinDescent(-hhea.getDescent());
      os2.setsTypoAscender(hhea.getAscent());
      os2.setsTypoDescender(-hhea.getDescent());
      os2.setsTypoLineGap(hhea.getLineGap());
      // Averages only positive advances, for example 500, 600 and 0 give 1100 / 2 = 550; Math.max
      // prevents division by zero when there are no glyphs.
      os2.setxAvgCharWidth((short) (sumAdvanceWidth / Math.max(advanceWidths, 1)));
      os2.setUsFirstCharIndex(minUnicode);
      os2.setUsLastCharIndex(lastUnicode);
      CmapTable cmap = new CmapTable();
      // A format 4 cmap must end with a segment at 0xFFFF; (short) -1 is 0xFFFF, and a delta of 1
      // maps it to glyph 0 modulo 65536. It is added only if no glyph already sits at 0xFFFF.
      if (lastUnicode != 0xFFFF) {
        cmapF4.addSegment((short) -1, (short) -1, (short) 1);
      }
      cmap.addCMap((short) 3, (short) 1, cmapF4);

      TrueTypeFont font = new TrueTypeFont();
      font.addTable(headt);
      font.addTable(hmtx);
      font.addTable(name);
      font.addTable(cmap);
      font.addTable(hhea);
      font.addTable(glyf);
      font.addTable(loca);
      font.addTable(maxp);
      font.addTable(post);
      font.addTable(os2);
      // The serialized bytes are loaded back through AWT and are also handed to the listener and
      // the dump file.
      byte[] fontData = font.writeFont();
      this.font = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(fontData));

      if (getFontGenerationListener() != null) {
        getFontGenerationListener().fontGenerated(this.font, fontData);
      }
      if (DUMP_FONT_PATH != null) {
        log.debug("Create font '" + fontName + "'");
        log.debug("Missing char added: " + missingCharInMap);
        log.debug("HEAD: " + headt);
        log.debug("HTMX: " + hmtx);
        log.debug("CMAP: " + cmap);
        log.debug("HHEA: " + hhea);
        log.debug("GLYF: " + glyf);
        log.debug("LOCA: " + loca);
        log.debug("MAXP: " + maxp);
        log.debug("POST: " + post);
        log.debug("OS2: " + os2);
        File outFile = new File(DUMP_FONT_PATH, "created_" + fontName + ".ttf");
        // The dump also writes a line to standard output naming the descriptor's FontFile2, the
        // font class and the glyph count.
        System.out.println("OutlineFont.createFont() " + (getDescriptor() != null ? getDescriptor().getFontFile2() : null) + " (" + this.getClass() + ", " + glyphMap.entrySet().size()
                + " glyphes) , SAVED AS " + outFile);
        try (FileOutputStream out = new FileOutputStream(outFile)) {
          out.write(fontData);
        } catch (IOException e) {
          log.error("Cannot write " + outFile, e);
        }
      }
      // Insert, then evict: the new entry has the highest counter, so an older entry with fewer
      // recorded uses is removed first.
      fi = new FontInfo(fontName, this.font);
      KNOWN_FONTS.put(fontName, fi);

      if (KNOWN_FONTS.size() > FONT_CACHE_SIZE) {
        FontInfo removeCandidate = null;
        for (FontInfo f : KNOWN_FONTS.values()) {
          if (removeCandidate == null || f.usageCounter < removeCandidate.usageCounter) {
            removeCandidate = f;
          }
        }
        if (removeCandidate != null) {
          KNOWN_FONTS.remove(removeCandidate.keyName);
        }
      }
    }

    return this.font;
  }

  public PDFGlyph getGlyphForFontExportToTrueType(char ch) {

    // Runs the single char through this font's normal glyph lookup and uses only the first glyph;
    // an extra glyph is logged as an error but ignored.
    List<PDFGlyph> glyphs = this.getGlyphs(new TextWrapper(String.valueOf(ch), false));
    if (glyphs.isEmpty()) {
      return null;
    }
    if (glyphs.size() > 1) {
      Logger.getRootLogger().error("More than one glyph returned for one char:" + ch);
    }
    return glyphs.get(0);

  }

  /**
   * Kann überschrieben werden um bestimmte Zeichenbereich zu ignorieren, da die PDF-Definitionen oft
   * deutlich nach Unicode gehören
   */
  public int getFirstCharForFontExportToTrueType() {
    // -1 cast to char is 0xFFFF, so an absent FirstChar fails this test; a FirstChar of 0 is
    // rejected too and falls through to the encoding-based choice.
    char charcode = (char) this.getFirstChar();
    if (charcode > 0 && charcode <= this.getLastChar() && charcode < 0xFFFF) {
      return charcode;
    }
    // With a standard encoding the range starts at 0; any other non-null encoding also ends at 0.
    // Without an encoding, the Unicode map's minimum is used, or the subclass default when there
    // is no map.
    if (this.getEncoding() != null) {
      // encoding type 0: standard encoding
      if (this.getEncoding().getType() == PDFFontEncoding.TYPE_STANDARD) {
        return 0;
      }
    } else {
      if (this.getUnicodeMapping() == null) {
        //Standardcharset (MUSS überschrieben werden)
        return this.getDefaultFirstChar();
      }
      int minChar = this.getUnicodeMapping().getMinChar();
      if (minChar != -1) {
        return minChar;
      }
    }
    return 0;
  }

  protected int getDefaultFirstChar() {
    return 0;
  }

  /**
   * Mirrors the first-char logic: a standard encoding ends at 0xFF, the Unicode map's maximum is
   * used when it is known, and 0xFFFF means the whole range.
   */
  public int getLastCharForFontExportToTrueType() {
    char charcode = (char) this.getLastChar();
    if (charcode > 0 && charcode >= this.getFirstChar() && charcode < 0xFFFF) {
      return charcode;
    }
    if (this.getEncoding() != null) {
      // encoding type 0: standard encoding
      if (this.getEncoding().getType() == PDFFontEncoding.TYPE_STANDARD) {
        return 0xFF;
      }
    } else {
      if (this.getUnicodeMapping() == null) {
        //Standardcharset (MUST overriden)
        return this.getDefaultLastChar();
      }
      int maxChar = this.getUnicodeMapping().getMaxChar();
      if (maxChar != -1) {
        return maxChar;
      }
    }
    return 0xFFFF;
  }

  /**
   * get the ascent of this PDFFont, taken from the font descriptor, or
   * measured on the AWT font if the descriptor has no ascent.
   */
  public float getAscent() {
    // Without a descriptor ascent, the ascent is measured at size 200 and scaled back, for example
    // a max ascent of 160 gives 0.8 em. If AWT creation failed, a font named after the base font
    // is measured instead.
    float ascent = 0;
    PDFFontDescriptor d = getDescriptor();
    if (d == null || d.getAscent() == 0) {
      Font f = getAWTFont();
      if (f == null) {
        f = new Font(getBaseFont(), Font.PLAIN, 1);
      }
      int testSize = 200;
      Toolkit tk = Toolkit.getDefaultToolkit();
      f = f.deriveFont((float) testSize);
      FontMetrics metrics = tk.getFontMetrics(f);
      ascent = metrics.getMaxAscent() / (float) testSize;
    } else {
      ascent = d.getAscent() / 1000f;
    }
    return ascent;
  }

  public float getDescent() {
    PDFFontDescriptor d = getDescriptor();
    // Returns descent in em units, or 0 without a descriptor; createFont treats 0 as a cue to use
    // the lowest glyph point instead.
    return d == null ? 0 : d.getDescent() / 1000f;
  }

  protected int getDefaultLastChar() {
    return 0xFF;
  }

  /**
   * Scans the same code range as createFont. Codes are flagged if their Unicode is unmapped
   * (0xFFFF), zero, whitespace, in U+0E31–U+0E3A or U+0E47–U+0E4E, or already used by an earlier
   * code. Char code 0 is never flagged.
   */
  protected void checkUnicodeMapping() {
    final boolean twoByteCharcode = this.hasTwoByteCode();

    int firstUseableCharCode = this.getFirstCharForFontExportToTrueType();
    int lastUseableCharCode = this.getLastCharForFontExportToTrueType();

    Set<PDFGlyph> exportGlyphs = new LinkedHashSet<PDFGlyph>();
    CharCharMap usedUnicodes = new CharCharMap();
    for (int charCode = firstUseableCharCode; charCode <= lastUseableCharCode; charCode++) {

      final char u = mapCharacter((char) charCode, twoByteCharcode, true);
      boolean whiteSpace = PDFTextFormat.isWhiteSpaceChar(u);

      boolean shouldExport = u == '\uffff' || u == 0 || whiteSpace || (u >= 3633 && u <= 3642) || (u >= 3655 && u <= 3662);
      //Also export double chars; char code 0 is always kept
      shouldExport |= usedUnicodes.contains(u);
      shouldExport &= charCode != 0;

      if (!shouldExport) {
        // Only unflagged codes reserve their Unicode here, so any later code mapping to the same
        // value counts as a duplicate.
        usedUnicodes.put(u, u);
      } else {
        final PDFGlyph glyph = this.getGlyphForFontExportToTrueType((char) charCode);
        if (glyph == null || glyph.getShape() == null) {
          continue;
        }
        // A glyph with an empty path is not given a fallback point unless it maps to whitespace.
        if (whiteSpace || !glyph.getShape().getPathIterator(null).isDone()) {
          exportGlyphs.add(glyph);
        }
      }
    }
    if (exportGlyphs.isEmpty()) {
      //Keine Zeichen die ausgetauscht werden müssen
    } else {
      //Bestimme einen oder mehr unicode Punkt.
      CharCharMap fallbackUnicodePoints = new CharCharMap();
      for (PDFGlyph g : exportGlyphs) {
        // Each exported glyph takes the lowest unused point from U+E000, and that point is then
        // reserved, so two glyphs with nothing in use get U+E000 and U+E001. The map is keyed by
        // the glyph's char code.
        for (char ch = 0xE000; ch < 0xFFFF; ch++) {
          if (!usedUnicodes.contains(ch)) {
            fallbackUnicodePoints.put(g.getChar(), ch);
            usedUnicodes.put(ch, ch);
            break;
          }
        }
      }
      //Ok, set these as fallback chars
      if (getParent() == null) {
        setExtraCharacters(fallbackUnicodePoints);
      } else {
        getParent().setExtraCharacters(fallbackUnicodePoints);
      }
    }
  }

  /**
   * Checks the character codes of this font
   * @return false if the unicode mapping only has one-byte character codes, true otherwise
   */
  public boolean hasTwoByteCode() {
    // Defaults to two-byte; it becomes false only when a Unicode map exists with one-byte codes
    // and no two-byte codes.
    boolean twoByteCharcode = true;
    PDFFontToUnicodeMap unicodeMap = this.getUnicodeMapping();
    if (unicodeMap != null) {
      boolean one = unicodeMap.hasCharacterCodes(1);
      boolean two = unicodeMap.hasCharacterCodes(2);
      if (one && !two) {
        twoByteCharcode = false;
      }
    }
    return twoByteCharcode;
  }

  @Override
  public void setParent(PDFFont parent) {
    // On reparenting, the cached font is dropped because createFont's CID branch and the target of
    // the extra characters both depend on the parent.
    if (getParent() != null) {
      Logger.getLogger(PDFFont.class).warn("Parent font changed, was:" + this.getParent() + ". now:" + parent);
      created = false;
      font = null;
    }
    super.setParent(parent);
  }

  /**
   * Cache entry that keeps its own key so that eviction can remove it while only iterating the
   * values.
   */
  private class FontInfo {
    private Font font;
    private String keyName;
    private long usageCounter;

    public FontInfo(String keyName, Font font) {
      super();
      this.keyName = keyName;
      this.font = font;
      // Always constructed inside the KNOWN_FONTS lock, so the shared counter is advanced under
      // that lock.
      usageCounter = FONT_USAGE_COUNTER++;
    }

  }
}
