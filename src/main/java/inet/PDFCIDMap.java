/*
 * Builds a character-to-character lookup from a CID map written in CMap text syntax and serves it
 * through PDFCMap.map. Both constructors decode the bytes as UTF-8 and run the inner Parser. The
 * parser reads every begincidrange section and then every begincidchar section into one
 * CharCharMap, and records whether any key was written as a four-digit hex value. Codes with no
 * entry map to 0.
 */
package inet;

import com.sun.pdfview.PDFObject;
import com.sun.pdfview.font.CharCharMap;
import com.sun.pdfview.font.PDFCMap;

import java.io.IOException;

public class PDFCIDMap extends PDFCMap {

    private CharCharMap map;

    /**
     * True when any parsed key used four hex digits, e.g. <0041>; stays false when the stream has
     * no data.
     */
    private boolean hasTwoByteKeyValue;


    /**
     * Parses the CIDToGIDMap stream
     */
    public PDFCIDMap(PDFObject cidToGidMapStream, PDFDecrypter parent) throws IOException {
        byte[] streamData = cidToGidMapStream.getStream(cidToGidMapStream.getRefValue(), parent);
        // A stream with no data yields an empty map, so every map call returns 0.
        if (streamData == null) {
            this.map = new CharCharMap();
        } else {
            Parser parser = new Parser(new String(streamData,"UTF-8"));
            this.map = parser.parse();
            this.hasTwoByteKeyValue = parser.hasTwoByteKeyValue;
        }
    }

    public PDFCIDMap(byte[] bytes) throws IOException {
        Parser parser = new Parser(new String(bytes,"UTF-8"));
        this.map = parser.parse();
        this.hasTwoByteKeyValue = parser.hasTwoByteKeyValue;
    }

    @Override
    public char map(char src) {
        char dest = this.map.get(src);
        // The map's NULL_VAL marker for a missing entry is reported as 0.
        return (dest == CharCharMap.NULL_VAL) ? 0 : dest;
    }

    public boolean hasTwoByteKeyValue() {
        return this.hasTwoByteKeyValue;
    }

    private class Parser {

        private static final String BEGINCIDRANGE = "begincidrange";
        private static final String ENDCIDRANGE = "endcidrange";
        private static final String BEGINCIDCHAR = "begincidchar";
        private static final String ENDCIDCHAR = "endcidchar";
        private String source;
        private int position;
        /**
         * Digit count of the most recent hex token, or 0 after a decimal one; parse reads it right
         * after each key.
         */
        private int lastHexDigitLength;
        private boolean hasTwoByteKeyValue;


        public Parser(String source) {
            this.source = source;
        }

        private CharCharMap parse() {
            CharCharMap result = new CharCharMap();

            int sectionIndex = 0;
            int startIndex = 0;

            while((sectionIndex = this.source.indexOf(BEGINCIDRANGE,startIndex)) !=-1)
            {
                // The entry count for this section comes from getPreviousNumber. The loop reads
                // exactly that many entries and never looks for the end keyword, so the count must
                // match the data.
                int sectionLength = PDFFontToUnicodeMap.getPreviousNumber(this.source, sectionIndex, BEGINCIDRANGE);
                // set position where to start parsing
                this.position = sectionIndex + BEGINCIDRANGE.length();

                for (int i = 0; i < sectionLength; i++) {
                    int cidStartRange = readInteger();
                    // Only start, end and character-code keys feed this flag; GID and CID values
                    // do not.
                    this.hasTwoByteKeyValue = this.hasTwoByteKeyValue || this.lastHexDigitLength == 4;
                    int cidEndRange = readInteger();
                    this.hasTwoByteKeyValue = this.hasTwoByteKeyValue || this.lastHexDigitLength == 4;
                    int gid = readInteger();
                    // CIDs are 16-bit values, so a range never covers more than 0x10000 codes
                    int rangeLength = Math.min(cidEndRange - cidStartRange, Character.MAX_VALUE);

                    for (int j = 0; j <= rangeLength; j++) {
                        result.put((char) (cidStartRange + j), (char) (gid + j));
                    }
                }
                // The next search resumes from this section's end keyword; a section without one
                // aborts the whole parse.
                startIndex = this.source.indexOf(ENDCIDRANGE, sectionIndex);
                if(startIndex == -1){
                    throw new RuntimeException("invalid map: cannot find 'endcidrange' in "+this.source);
                }
            }

            // All range sections are read before any char section, and the char search starts over
            // from the beginning of the text.
            startIndex = sectionIndex = 0;

            while((sectionIndex = this.source.indexOf(BEGINCIDCHAR,startIndex)) !=-1) {
                int sectionLength = PDFFontToUnicodeMap.getPreviousNumber(this.source, sectionIndex, BEGINCIDCHAR);

                this.position = sectionIndex + BEGINCIDCHAR.length();

                for (int i = 0; i < sectionLength; i++) {
                    int codePoint = readInteger();
                    this.hasTwoByteKeyValue = this.hasTwoByteKeyValue || this.lastHexDigitLength == 4;
                    int cid = readInteger();
                    // e.g. <0041> 34 maps code 0x41 to 34.
                    result.put((char) codePoint, (char) cid);
                }
                startIndex = this.source.indexOf(ENDCIDCHAR, sectionIndex);
                if(startIndex == -1){
                    throw new RuntimeException("invalid map: cannot find 'endcidchar' in "+this.source);
                }
            }

            return result;
        }


        /**
         * Reads a hex value inside <...> or a decimal integer
         */
        private int readInteger() {

            // Reset first, so a decimal token leaves 0 and never counts as four-digit hex.
            this.lastHexDigitLength = 0;

            char c;

            // Skips leading whitespace; running past the end of the source throws
            // StringIndexOutOfBoundsException.
            do {

                c = this.source.charAt(this.position++);

            } while (Character.isWhitespace(c));

            StringBuilder builder = new StringBuilder();

            if (c != '<') {

                if (Character.isDigit(c)) {

                    builder.append(c);

                    while (this.position < this.source.length()) {

                        // The character that ends a decimal number is consumed too, so position
                        // ends one past it.
                        c = this.source.charAt(this.position++);

                        if (!Character.isDigit(c)) {

                            break;
                        }
                        builder.append(c);
                    }
                    return Integer.parseInt(builder.toString());

                } else {

                    throw new IllegalStateException("Invalid token " + c + " at position " + this.position);
                }
            }

            // hex value is marked by < and >
            while (this.position < this.source.length()) {

                c = this.source.charAt(this.position++);

                // Collection stops at the first character that is not a hex digit or a space, and
                // that character must be the closing '>'.
                if ((c >= '0') && (c <= '9') || ((c >= 'a') && (c <= 'f')) || ((c >= 'A') && (c <= 'F')) || (c == ' ')) {

                	builder.append(c);

                }
                else {

                    break;

                }
            }
            if (c != '>') {
                throw new IllegalStateException("hex value is not defined");
            }
            String value = builder.toString();
            // e.g. "<0041>" gives length 4 and value 65; "<41>" gives length 2 and the same value.
            this.lastHexDigitLength = value.length();
            return Integer.parseInt(value, 16);
        }
     }
}
