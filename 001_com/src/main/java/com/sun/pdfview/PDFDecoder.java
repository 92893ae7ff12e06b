package com.sun.pdfview;

import java.io.IOException;

/**
 * Decodes stream data through the filters named in the stream dictionary.
 */
class PDFDecoder {

    static byte[] decodeStream(PDFObject stream, byte[] data) throws IOException {
        throw new UnsupportedOperationException("issue 3");
    }
}
