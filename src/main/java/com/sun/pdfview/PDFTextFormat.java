package com.sun.pdfview;

import com.sun.pdfview.font.PDFFont;

import java.awt.geom.AffineTransform;

/**
 * The text state of a content stream: font, size, spacings, scaling, leading, rise, render mode
 * and the text and line matrices. The parser hands a copy to each text command.
 */
public class PDFTextFormat implements Cloneable {

    /** The paint bits of the render modes 0 to 7: 2 fill, 1 stroke, 4 clip. */
    private static final int[] MODE_BITS = { 2, 1, 3, 0, 6, 5, 7, 4 };

    private PDFFont font;
    private float fontSize = 1;
    private float charSpacing;
    private float wordSpacing;
    /** Horizontal scaling, 1 for 100 percent. */
    private float horizontalScaling = 1;
    private float leading;
    private float rise;
    private int renderMode;
    private AffineTransform textMatrix = new AffineTransform();
    private AffineTransform lineMatrix = new AffineTransform();

    /** Whether the char draws nothing: Unicode white space and space chars. */
    public static boolean isWhiteSpaceChar(char c) {
        // isSpaceChar also covers the no-break space, which isWhitespace rejects.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    public PDFFont getFont() {
        return font;
    }

    public float getFontSize() {
        return fontSize;
    }

    void setFont(PDFFont font, float fontSize) {
        this.font = font;
        this.fontSize = fontSize;
    }

    public float getCharSpacing() {
        return charSpacing;
    }

    void setCharSpacing(float charSpacing) {
        this.charSpacing = charSpacing;
    }

    public float getWordSpacing() {
        return wordSpacing;
    }

    void setWordSpacing(float wordSpacing) {
        this.wordSpacing = wordSpacing;
    }

    float getHorizontalScaling() {
        return horizontalScaling;
    }

    /** Sets the scaling from the Tz operand, a percentage. */
    void setHorizontalScaling(float percent) {
        this.horizontalScaling = percent / 100f;
    }

    void setLeading(float leading) {
        this.leading = leading;
    }

    void setRise(float rise) {
        this.rise = rise;
    }

    int getRenderMode() {
        return renderMode;
    }

    void setRenderMode(int renderMode) {
        // Masking keeps the index within MODE_BITS for any int, so 9 becomes 1 and -1 becomes 7.
        this.renderMode = renderMode & 7;
    }

    /** The paint bits of the render mode: 2 fill, 1 stroke, 4 clip. */
    public int getMode() {
        return MODE_BITS[renderMode];
    }

    /** Starts a text object: both matrices become the identity. */
    void reset() {
        textMatrix = new AffineTransform();
        lineMatrix = new AffineTransform();
    }

    /** Td: moves to the start of the next line, offset from the start of the current one. */
    void carriageReturn(float tx, float ty) {
        // The translation is applied in the line matrix's own space, so tx and ty are scaled and
        // rotated by it.
        lineMatrix.translate(tx, ty);
        // The text matrix gets its own copy, so later advances move only the text position and
        // leave the line start in place.
        textMatrix = new AffineTransform(lineMatrix);
    }

    /** T*: moves to the start of the next line by the leading. */
    void carriageReturn() {
        // A positive leading moves down the page, hence the negated value.
        carriageReturn(0, -leading);
    }

    /** Tm: sets the text and line matrices. */
    void setMatrix(AffineTransform matrix) {
        // Both get separate copies, so advancing the text matrix changes neither the line matrix
        // nor the caller's matrix.
        lineMatrix = new AffineTransform(matrix);
        textMatrix = new AffineTransform(matrix);
    }

    /** Moves the text matrix by tx text space units after a string. */
    void advance(double tx) {
        textMatrix.translate(tx, 0);
    }

    /** The text matrix at the start of the string. */
    public AffineTransform getTransform() {
        return new AffineTransform(textMatrix);
    }

    /** [size*Th 0 0 size 0 rise] times the text matrix: glyph space to user space. */
    public AffineTransform getExtendedMatrix() {
        AffineTransform at = new AffineTransform(textMatrix);
        // Glyph coordinates are scaled and raised first and then mapped by the text matrix; size
        // 12 with Th 0.5 scales x by 6 and y by 12.
        at.concatenate(new AffineTransform(fontSize * horizontalScaling, 0, 0, fontSize, 0, rise));
        return at;
    }

    @Override
    public PDFTextFormat clone() {
        try {
            PDFTextFormat copy = (PDFTextFormat) super.clone();
            // The copy made by super.clone would share the matrices with this object, so later
            // moves by the parser would change it too; the font stays shared.
            copy.textMatrix = new AffineTransform(textMatrix);
            copy.lineMatrix = new AffineTransform(lineMatrix);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
