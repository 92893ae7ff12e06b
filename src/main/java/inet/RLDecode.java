package inet;

import com.sun.pdfview.ArrayBuffer;
import com.sun.pdfview.IDataBuffer;
import com.sun.pdfview.PDFParseException;

/**
 * Provides basic run length decompression.
 * 
 *
 */
public class RLDecode {
	
	private IDataBuffer buf;

	private RLDecode(IDataBuffer buffer) {
		this.buf = buffer;
	}
	
	/**
	 * Creates a new buffer holding runlength decoded data from the given input buffer.
	 * @param buffer	To be decoded
	 * @return	 Decoded buffer.
	 * @throws PDFParseException if a literal run is longer than the remaining data
	 */
	public static IDataBuffer decode(IDataBuffer buffer) throws PDFParseException {
		return new RLDecode(buffer).decode();
	}
	
	private IDataBuffer decode() throws PDFParseException {

		MemoryStream output = new MemoryStream();

		// Decoding always starts at the beginning of the buffer, whatever its current position.
		this.buf.rewind();

        int count;

        while (buf.remaining() > 0) {

            // Masking gives the length byte as an unsigned value from 0 to 255.
            int len = buf.get() & 0xff;

            // 128 marks end of data, and anything after it is ignored. Running out of input also
            // ends decoding.
            if (len == 128) {
                // end of data
                break;
            } else if (len < 128) {
                // copy the next len+1 bytes literally
                count = len + 1;
                
                if (buf.remaining() < count) {
                    throw new PDFParseException("Invalid parameter in Run Length Compression: " 
                    							+ len + " >= " + buf.remaining());
                }
                
                while (--count >= 0) {
                	output.write( buf.get() );
                }
            } else { // > 128
                // copy the next byte 257-len times
                count = 257 - len;
                if (!buf.hasRemaining()) {
                    throw new PDFParseException("Missing byte to repeat in Run Length Compression");
                }
                byte copy = buf.get();
                while (--count >= 0) {
                	output.write(copy);
                }
            }
        }

        return ArrayBuffer.wrap(output.toByteArray());
	}

}
