package com.sun.pdfview.font.ttf.table;

/**
 * The OS/2 table.
 */
public class OS2Table {

    public OS2Table() {
    }

    public void setUsWinAscent(int v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setUsWinDescent(int v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setsTypoAscender(short v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setsTypoDescender(int v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setsTypoLineGap(short v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setxAvgCharWidth(short v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setUsFirstCharIndex(char v) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void setUsLastCharIndex(int v) {
        throw new UnsupportedOperationException("issue 7");
    }
}
