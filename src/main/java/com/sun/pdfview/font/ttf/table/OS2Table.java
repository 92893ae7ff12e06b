package com.sun.pdfview.font.ttf.table;

import com.sun.pdfview.font.ttf.TTFUnit;

import java.nio.ByteBuffer;

/**
 * The OS/2 table.
 */
public class OS2Table extends TrueTypeTable {

    private int usWinAscent;
    private int usWinDescent;
    private short sTypoAscender;
    private int sTypoDescender;
    private short sTypoLineGap;
    private short xAvgCharWidth;
    private char usFirstCharIndex;
    private int usLastCharIndex;

    public OS2Table() {
        super("OS/2");
    }

    public void setUsWinAscent(int v) {
        usWinAscent = v;
    }

    public void setUsWinDescent(int v) {
        usWinDescent = v;
    }

    public void setsTypoAscender(short v) {
        sTypoAscender = v;
    }

    public void setsTypoDescender(int v) {
        sTypoDescender = v;
    }

    public void setsTypoLineGap(short v) {
        sTypoLineGap = v;
    }

    public void setxAvgCharWidth(short v) {
        xAvgCharWidth = v;
    }

    public void setUsFirstCharIndex(char v) {
        usFirstCharIndex = v;
    }

    public void setUsLastCharIndex(int v) {
        usLastCharIndex = v;
    }

    /**
     * Version 4 of a regular, installable font; sizes and positions of sub- and superscripts and
     * the strikeout are fixed em fractions; it claims the Basic Latin and Latin-1 Supplement
     * ranges and the Latin 1 code page.
     */
    @Override
    public byte[] getData() {
        // 96 bytes: the fixed size of a version 4 OS/2 table.
        ByteBuffer buf = ByteBuffer.allocate(96);
        buf.putShort((short) 4); // version
        buf.putShort(xAvgCharWidth);
        buf.putShort((short) 400); // usWeightClass: normal
        buf.putShort((short) 5); // usWidthClass: medium
        buf.putShort((short) 0); // fsType: installable
        buf.putShort(TTFUnit.toUnits(0.65)); // ySubscriptXSize
        buf.putShort(TTFUnit.toUnits(0.6)); // ySubscriptYSize
        buf.putShort((short) 0); // ySubscriptXOffset
        buf.putShort(TTFUnit.toUnits(0.075)); // ySubscriptYOffset
        buf.putShort(TTFUnit.toUnits(0.65)); // ySuperscriptXSize
        buf.putShort(TTFUnit.toUnits(0.6)); // ySuperscriptYSize
        buf.putShort((short) 0); // ySuperscriptXOffset
        buf.putShort(TTFUnit.toUnits(0.35)); // ySuperscriptYOffset
        buf.putShort(TTFUnit.toUnits(0.05)); // yStrikeoutSize
        buf.putShort(TTFUnit.toUnits(0.25)); // yStrikeoutPosition
        buf.putShort((short) 0); // sFamilyClass
        buf.put(new byte[10]); // panose: any
        // Bit 0 is Basic Latin, bit 1 is Latin-1 Supplement.
        buf.putInt(0x3); // ulUnicodeRange1: Basic Latin, Latin-1 Supplement
        buf.putInt(0);
        buf.putInt(0);
        buf.putInt(0);
        buf.putInt(0x20202020); // achVendID: four spaces
        buf.putShort((short) 0x40); // fsSelection: regular
        // Values up to 65535 are written as unsigned 16 bits through the cast.
        buf.putShort((short) usFirstCharIndex);
        buf.putShort((short) usLastCharIndex);
        buf.putShort(sTypoAscender);
        // Kept as an int but written as a signed 16-bit number; a descender below the baseline is
        // negative.
        buf.putShort((short) sTypoDescender);
        buf.putShort(sTypoLineGap);
        buf.putShort((short) usWinAscent);
        // usWinDescent is written as a positive distance below the baseline.
        buf.putShort((short) usWinDescent);
        buf.putInt(0x1); // ulCodePageRange1: Latin 1
        buf.putInt(0);
        buf.putShort((short) 0); // sxHeight
        buf.putShort((short) 0); // sCapHeight
        buf.putShort((short) 0); // usDefaultChar
        // 0x20 is the space character.
        buf.putShort((short) 0x20); // usBreakChar
        buf.putShort((short) 1); // usMaxContext
        return buf.array();
    }
}
