/*
 * Holds one text-showing operation (the raw string, a copy of the text matrix, and per-char widths
 * and kerning) and draws it through the renderer when rendering is on. The first execute prepends
 * the renderer's current transform to the copied text transform; PDFDrawTextCmds later reads that
 * result through getTextTransform. The static helpers convert raw character codes to Unicode with
 * a font-to-Unicode map or a char-to-char table. They record each source position whose code
 * produced a count of chars other than one, so callers can realign per-char widths and kerning.
 */
package com.sun.pdfview.command;

import com.sun.pdfview.PDFRenderer;
import com.sun.pdfview.PDFTextFormat;
import com.sun.pdfview.font.CharCharMap;
import com.sun.pdfview.font.PDFFont;

import inet.PDFFontToUnicodeMap;
import inet.elements.TextWrapper;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements command to draw character
 */
public class PDFDrawTextCmd extends PDFCmd {
	private PDFTextFormat textFormat;
	private String text;
	private boolean isTwoBytes;
	private AffineTransform textTransform;
	private double[] charWidths;
	private double[] kerning;
	private boolean isAlreadyTwoBytePerChars;
	/**
	 * Ensures the renderer transform is prepended only once, even when execute runs more than
	 * once.
	 */
	private boolean alreadyTransformed = false;
	private boolean rendering;

	public PDFDrawTextCmd(PDFTextFormat textFormat, TextWrapper textWrapper, boolean twoBytes, double[] charWidths, double[] kerning, boolean rendering) {
		this.textFormat = textFormat;
		this.rendering = rendering;
		this.text = textWrapper.getText();
		this.isTwoBytes = twoBytes;
		// Cloned so that later changes to the format's transform do not reach this command, and so
		// that execute modifies only this copy.
		this.textTransform = (AffineTransform) textFormat.getTransform().clone();
		this.charWidths = charWidths;
		this.kerning = kerning;
		this.isAlreadyTwoBytePerChars = textWrapper.isTwoByteChars();
	}

	@Override
	public Rectangle2D execute(PDFRenderer renderer) {

		if (!alreadyTransformed) {
			textTransform.preConcatenate(renderer.getTransform());
			alreadyTransformed = true;
		}

		// The transform is captured even when not rendering, because the block command reads it
		// after calling execute.
		if (!rendering) {
			return null;
		}

		PDFFont font = textFormat.getFont();
		// Char and word spacing are divided by font size, making them relative to a unit font;
		// word spacing is zero for two-byte text.
		return renderer.drawString(font, font.decodeText(text, isAlreadyTwoBytePerChars, true).content,
				textFormat.getExtendedMatrix(), textFormat.getCharSpacing() / textFormat.getFontSize(),
				isTwoBytes ? 0 : textFormat.getWordSpacing() / textFormat.getFontSize());
	}

	/**
	 * Convert string with unicode map. 
	 * @param unicode
	 * @param text
	 * @param isTwoByteChars
	 * @param isTwoBytePerChars
	 * @param characterMap
	 * @return string with unicode equivalents
	 */
	public static String getUnicodeString(PDFFontToUnicodeMap unicode, String text, boolean isTwoByteChars, boolean isTwoBytePerChars, CharCharMap characterMap) {
		return getUnicodeStringDiff(unicode, text, isTwoByteChars, isTwoBytePerChars, characterMap).content;
	}
	
	/**
	 * Convert string with unicode map and remember diff between converted and original string.
	 * @param unicodeMap
	 * @param text
	 * @param isTwoByteChars
	 * @param isTwoBytePerChars
	 * @param characterMap
	 * @return string with unicode equivalents
	 */
	public static UnicodeConvertResult getUnicodeStringDiff(PDFFontToUnicodeMap unicodeMap, String text, boolean isTwoByteChars, boolean isTwoBytePerChars, CharCharMap characterMap) {
		// Without a Unicode map, each char found in characterMap is replaced in place. The length
		// never changes, so no change list is returned, and a new string is built only if
		// something was replaced.
		if (unicodeMap == null) {
			if (characterMap != null) {
                char[] chars = text.toCharArray();
                boolean replace = false;
                for (int i = 0; i < chars.length; i++) {
                    char code = characterMap.get(chars[i]);
                    if (code != CharCharMap.NULL_VAL) {
                        chars[i] = code;
                        replace = true;
                    }
                }
                if (replace) {
                	text = new String(chars);
                }
			}
			return new UnicodeConvertResult(text, null);
		} else if (unicodeMap.getType() == PDFFontToUnicodeMap.COMPLIANCE_FORM) {
			List<PDFDrawTextCmds.ContentModification> changes = null;
			StringBuilder sb = new StringBuilder(text.length());
            if (unicodeMap.getSpaceRanges() == null) {
                throw new IllegalArgumentException("space ranges not defined");
            }
            boolean singleByte = unicodeMap.hasCharacterCodes(1);
            boolean twoByte = unicodeMap.hasCharacterCodes(2);
            // When the map has both one-byte and two-byte codes, both flags are cleared, so the
            // byte-count check below does not fire.
            if (twoByte && singleByte) {
                //ambiguity
                singleByte = false;
                twoByte = false;
            }
            // A map with only one-byte codes cannot decode text marked as two bytes per char.
            if (singleByte && isTwoBytePerChars) {
                throw new IllegalStateException("Invalid character code byte count: 1");
            }
			for (int i = 0; i < text.length(); ++i) {
				char c = text.charAt(i);
				char actualValue;
				// A characterMap entry takes precedence over the Unicode map and always adds
				// exactly one char, so it never records a change.
				if (characterMap != null && (actualValue = characterMap.get(c)) != CharCharMap.NULL_VAL) {
					sb.append(actualValue);
				} else {
					int addedCount = unicodeMap.addUnicodeValues(c, sb);
					// A code that adds zero or several chars is recorded with its source index and
					// count; for example, a code at index 3 that adds two chars records (3, 2).
					if (addedCount != 1) {
						if (changes == null) {
							changes = new ArrayList<PDFDrawTextCmds.ContentModification>();
						}
						changes.add(new PDFDrawTextCmds.ContentModification(i, addedCount));
					}
				}
			}
			if (changes != null) {
				// Ordered by index, the order in which adjustCharData walks the records.
				Collections.sort(changes);
			}
			return new UnicodeConvertResult(sb.toString(), changes);

		} else if (unicodeMap.getType() == PDFFontToUnicodeMap.DERIVED_FROM_CMAP) {
			List<PDFDrawTextCmds.ContentModification> changes = null;
			StringBuilder sb = new StringBuilder(text.length());
			// Each code is expanded through the map, and no change list is kept in this branch.
			for (int i = 0; i < text.length(); ++i) {
				unicodeMap.addUnicodeValues(text.charAt(i), sb);
			}
			return new UnicodeConvertResult(sb.toString(), changes);
		} else {
			// Other map types leave the text unchanged.
			return new UnicodeConvertResult(text, null);
		}
	}

	/**
	 * Pairs the converted text with the index-ordered change records; changes is null when none
	 * were recorded.
	 */
	static public class UnicodeConvertResult {
		public String content;
		List<PDFDrawTextCmds.ContentModification> changes;

		public UnicodeConvertResult(String content, List<PDFDrawTextCmds.ContentModification> changes) {
			this.content = content;
			this.changes = changes;
		}
	}

	public String getText() {
		return text;
	}

	public PDFTextFormat getTextFormat() {
		return textFormat;
	}

	public boolean isAlreadyTwoBytePerChars() {
		return isAlreadyTwoBytePerChars;
	}

	public double[] getKerning() {
		return kerning;
	}

	public double[] getCharWidths() {
		return charWidths;
	}

	public boolean isTwoBytes() {
		return isTwoBytes;
	}

	public AffineTransform getTextTransform() {
		return textTransform;
	}
}
