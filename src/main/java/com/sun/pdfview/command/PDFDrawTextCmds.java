/*
 * Merges consecutive PDFDrawTextCmd objects into a single text block. It runs each command so its
 * transform is captured, then joins their raw text, char widths and kerning into block arrays. It
 * converts the text to Unicode according to the font type and adds one PDFText to the renderer's
 * current page. Format, transform and the two-byte flags come from the first command only. When
 * conversion changes how many chars a code yields, adjustCharData resizes the width and kerning
 * arrays so that each output char keeps a width.
 */
package com.sun.pdfview.command;

import com.sun.pdfview.PDFRenderer;
import com.sun.pdfview.PDFTextFormat;
import com.sun.pdfview.font.FontSupport;
import com.sun.pdfview.font.PDFFont;
import com.sun.pdfview.font.PDFFontEncoding;
import com.sun.pdfview.font.Type1Font;
import com.sun.pdfview.font.Type3Font;
import com.sun.pdfview.font.otf.OTFBasedOnAwt;

import inet.BaseUtils;
import inet.FontInfoCache;
import inet.PDFFontToUnicodeMap;
import inet.elements.PDFText;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Used for optimization of text block.
 */
public class PDFDrawTextCmds extends PDFCmd {

	/**
	 * Commands in drawing order, filled through addCommand before execute.
	 */
	private List<PDFDrawTextCmd> textCommands = new ArrayList<PDFDrawTextCmd>();

	/**
	 * draw text block
	 */
	@Override
	public Rectangle2D execute(PDFRenderer renderer) {
		if (textCommands.isEmpty()) {
			return null;
		}

		// Each run prepends the renderer transform to that command's text transform, which is read
		// further down.
		for (PDFDrawTextCmd cmd : textCommands) {
			cmd.execute(renderer);		// draw only for optimization
		}

		StringBuilder sb = new StringBuilder();
		int lengthChar = 0;
		int lengthKern = 0;
		for (PDFDrawTextCmd textCommand : textCommands) {
			sb.append(textCommand.getText());
			lengthChar += textCommand.getCharWidths().length;
			if (textCommand.getKerning() != null && textCommand.getKerning().length > 0) {
				// A kerning array has one more entry than its chars, and neighbouring commands
				// share a boundary entry, so one is subtracted for every command after the first
				// with kerning.
				lengthKern += textCommand.getKerning().length - (lengthKern > 0 ? 1 : 0);
			}
		}
		// When any command has kerning, a command without it counts as one with zeros, so the
		// block has one entry per char and one after the last.
		if (lengthKern > 0) {
			lengthKern = lengthChar + 1;
		}

		double[] charWidthsBlock = new double[lengthChar];
		double[] kerningBlock = new double[lengthKern > 0 ? lengthKern : 0];
		int charOffset = 0;

		int kerningOffset = 0;
		for (PDFDrawTextCmd textCommand : textCommands) {
			double[] charWidths = textCommand.getCharWidths();
			System.arraycopy(charWidths, 0, charWidthsBlock, charOffset, charWidths.length);
			charOffset += charWidths.length;
			// When the block has kerning, a command without kerning gets zeros of length chars +
			// 1, keeping the offsets aligned.
			double[] kerning = textCommand.getKerning() != null
					? Arrays.copyOf(textCommand.getKerning(), textCommand.getKerning().length)
					: lengthKern > 0 ? new double[charWidths.length + 1] : null;
			if (kerning != null && kerning.length > 0) {
				if (kerningOffset > 0) {
					// A later command's first entry is added to the previous command's last entry,
					// since both sit at the same boundary; for example, [a,b,c] then [d,e] gives
					// [a,b,c+d,e].
					kerningBlock[kerningOffset] += kerning[0];
					System.arraycopy(kerning, 1, kerningBlock, kerningOffset + 1,
							kerning.length - 1);
				} else {
					System.arraycopy(kerning, 0, kerningBlock, kerningOffset,
							kerning.length);
				}
				kerningOffset += kerning.length - 1;
			}
		}

		PDFDrawTextCmd firstCommand = textCommands.get(0);

		// Bit 2 of the text mode selects the fill paint and bit 1 the stroke paint.
		int mode = firstCommand.getTextFormat().getMode();
		Paint fillPaint = (mode & 2) != 0 ? renderer.getCurrentState().getFillPaint().getPaint() : null;
		Paint strokePaint = (mode & 1) != 0 ? renderer.getCurrentState().getStrokePaint().getPaint() : null;
		AffineTransform transform = firstCommand.getTextTransform();

		// When isSkip() is true, the text is neither converted nor added to the page.
		if (!isSkip()) {
			addText(firstCommand.getTextFormat(), sb.toString(), firstCommand.isTwoBytes(), transform, fillPaint, strokePaint,
					charWidthsBlock, kerningBlock.length == 0 ? null : kerningBlock, firstCommand.isAlreadyTwoBytePerChars(),
					renderer);
		}
		return null;
	}

	/**
	 * The order of calls sets the order of the text within the block.
	 */
	public void addCommand(@Nonnull PDFDrawTextCmd textCommand) {
		textCommands.add(textCommand);
	}

	/**
	 * Converts the raw codes according to the font type, realigns widths and kerning when
	 * conversion reports changes, and adds the text to the current page.
	 */
	private void addText(PDFTextFormat textFormat, String text, boolean isTwoBytes, AffineTransform textTransform, Paint fillPaint, Paint strokePaint,
			double[] charWidths, double[] kerning, boolean isAlreadyTwoBytePerChars, PDFRenderer renderer) {

		PDFFont font = textFormat.getFont();
		float fontSize = textFormat.getFontSize();

		if (font instanceof Type1Font) {
			PDFFontToUnicodeMap unicodeMap = font.getUnicodeMapping();
			if (unicodeMap != null) {
				// Type1 fonts use their Unicode map first; otherwise the named base encoding maps
				// each code, and any other encoding leaves the text as it is.
				PDFDrawTextCmd.UnicodeConvertResult unicodeResult = PDFDrawTextCmd.getUnicodeStringDiff(unicodeMap, text, false, isAlreadyTwoBytePerChars, null);
				text = unicodeResult.content;
				if (unicodeResult.changes != null) {
					AdjustResult adjustResult = adjustCharData(charWidths, kerning, unicodeResult);
					kerning = adjustResult.kerning;
					charWidths = adjustResult.charWidths;
				}
			} else {
				String baseEncoding = ((Type1Font) font).getEncodingType();
				if ("WinAnsiEncoding".equals(baseEncoding)) {
					text = encodeChars(text);
				} else if ("MacRomanEncoding".equals(baseEncoding)) {
					text = encodeCharsFromMac(text);
				}
			}
		} else if (font instanceof Type3Font) {
			PDFFontEncoding encoding = font.getEncoding();
			if (encoding != null) {
				// Codes missing from the encoding become NUL chars, so the text length still
				// matches the widths.
				text = getStringFromEncoding(encoding, text);
			}
		} else if (font instanceof OTFBasedOnAwt) {
			PDFFontToUnicodeMap unicodeMap = font.getUnicodeMapping();
			if (unicodeMap != null) {
			    PDFDrawTextCmd.UnicodeConvertResult unicodeResult = PDFDrawTextCmd.getUnicodeStringDiff(unicodeMap, text, false, isAlreadyTwoBytePerChars, null);
                text = unicodeResult.content;
                AdjustResult adjustResult = adjustCharData(charWidths, kerning, unicodeResult);
                kerning = adjustResult.kerning;
                charWidths = adjustResult.charWidths;
			} else {
				PDFFontEncoding encoding = font.getEncoding();
				if (encoding != null) {
					text = getStringFromEncoding(encoding, text);
				} else {
					// With neither a map nor an encoding, the font decodes the text itself.
					PDFDrawTextCmd.UnicodeConvertResult unicodeResult = font.decodeText(text, isAlreadyTwoBytePerChars, false);
					text = unicodeResult.content;
					AdjustResult adjustResult = adjustCharData(charWidths, kerning, unicodeResult);
					kerning = adjustResult.kerning;
					charWidths = adjustResult.charWidths;
				}
			}
		} else {
            PDFDrawTextCmd.UnicodeConvertResult unicodeResult = font.decodeText(text, isAlreadyTwoBytePerChars, false);
            text = unicodeResult.content;
            if (unicodeResult.changes != null) {
                AdjustResult adjustResult = adjustCharData(charWidths, kerning, unicodeResult);
                kerning = adjustResult.kerning;
                charWidths = adjustResult.charWidths;
            }
		}
		// Conversion may yield null; an empty string is used so the text element always gets a
		// string.
		if (text == null) {
			text = "";
		}

		FontInfoCache.FontInfo fontInfo = renderer.getFontInfo(font);
		// When the renderer has no font info for this font, the text is dropped.
		if (fontInfo != null) {
			PDFText pdfText = new PDFText(fontInfo, font.getDescriptor(), fontSize, textTransform, text, fillPaint, strokePaint,
					charWidths, kerning);
			renderer.addToCurrentPage(pdfText);
		}

	}

	private String encodeChars(String text) {
		// Maps each WinAnsi code to exactly one char, so the length and the widths stay aligned.
		if (text == null || text.length() == 0) return new String();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); ++i) {
			char c = BaseUtils.winAnsi2Unicode(text.charAt(i));
			sb.append(c);
		}

		return sb.toString();
	}

	private String encodeCharsFromMac(String text) {
		if (text == null || text.length() == 0) {
            return new String();
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); ++i) {
            // Maps each Mac Roman code to exactly one char, keeping the length unchanged.
            char c = FontSupport.getUnicodeFromMacEncoding(text.charAt(i));
            sb.append(c);
        }

        return sb.toString();
	}

	private String getStringFromEncoding(PDFFontEncoding encoding, String text) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < text.length(); ++i) {
			Character c = encoding.getCharFromEncoding(text.charAt(i));
			if (c == null) {
				result.append('\0');
			} else {
				result.append(c.charValue());
			}
		}
		return result.toString();
	}


	/**
	 * Adjusts char widths and kerning to the changes made while converting the text.
	 * @param charWidths
	 * @param kerning
	 * @param unicodeResult
	 * @return adjusted char widths and kerning
	 */
    private AdjustResult adjustCharData(double[] charWidths, double[] kerning, PDFDrawTextCmd.UnicodeConvertResult unicodeResult) {
    	// There is nothing to realign when no change was recorded or no widths were given.
    	if (unicodeResult.changes == null || charWidths == null) {
    		return new AdjustResult(charWidths, kerning);
    	}
    	// A record with count n shifts later entries by n - 1, so a dropped code (n = 0) shrinks
    	// the arrays by one.
    	int extraSpace = 0;
    	for (ContentModification cm: unicodeResult.changes) {
	    	extraSpace += cm.inserted - 1;
    	}
    	double[] adjCharWidths = new double[charWidths.length + extraSpace];
    	double[] adjKerning = kerning != null ? new double[kerning.length + extraSpace] : null;
    	int oldIndex = 0;
    	int newIndex = 0;
    	for (ContentModification cm: unicodeResult.changes) {

    		int copyLength = cm.index - oldIndex;
    		// A code that maps to nothing passes its advance to the next char: onto the next
    		// kerning entry if kerning exists, otherwise onto the next width. This writes into the
    		// arrays passed in.
    		if (cm.inserted == 0 && charWidths.length > cm.index + 1){
    			if (kerning != null) {
    				 kerning[cm.index + 1] += kerning[cm.index] + charWidths[cm.index];
    			} else {
    				charWidths[cm.index + 1] += charWidths[cm.index];
    			}
    		}
    		// Copies the unchanged run up to this record's index.
    		if (copyLength > 0) {
    			System.arraycopy(charWidths, oldIndex, adjCharWidths, newIndex, copyLength);
    			if (kerning != null) {
    				System.arraycopy(kerning, oldIndex, adjKerning, newIndex, copyLength);
    			}
    			newIndex += copyLength;
    			oldIndex += copyLength;
    		}
    		// A code expanding to n chars splits its width evenly, so width 600 giving two chars
    		// yields 300 and 300, and its kerning entry goes to the last of the n slots.
    		if (cm.inserted > 1) {
    			 double charWidth = charWidths[oldIndex] / cm.inserted;
    			 for (int i = 0; i < cm.inserted; ++i) {
    				 adjCharWidths[newIndex + i] = charWidth;
    			 }
    			 if (adjKerning != null && kerning != null) {
    				 adjKerning[newIndex + cm.inserted - 1] = kerning[cm.index];
    			 }
    		}
    		// Steps past the source code; a zero-count record advances newIndex by nothing, which
    		// drops the code.
    		oldIndex += 1;
    		newIndex += cm.inserted;
    	}
    	// Copies the tail after the last record, with the same count of kerning entries as widths.
    	if (oldIndex < charWidths.length) {
			System.arraycopy(charWidths, oldIndex, adjCharWidths, newIndex, charWidths.length - oldIndex);
			if (kerning != null) {
				System.arraycopy(kerning, oldIndex, adjKerning, newIndex, charWidths.length - oldIndex);
			}
		}

    	return new AdjustResult(adjCharWidths, adjKerning);
    }

    /**
     * Records that the source code at index produced the given count of output chars; records
     * compare by index.
     */
    public static class ContentModification implements Comparable<ContentModification> {
		private int index;
		private int inserted;
		public ContentModification(int index, int inserted) {
			this.index = index;
			this.inserted = inserted;
		}
		@Override
		public int compareTo(ContentModification that) {
			return index - that.index;
		}
	}

    /**
     * Holds the realigned arrays; either one may be the unchanged input.
     */
    private static class AdjustResult {
    	private double[] charWidths;
    	private double[] kerning;

        public AdjustResult(double[] charWidths, double[] kerning) {
            this.charWidths = charWidths;
            this.kerning = kerning;
        }
    }

}
