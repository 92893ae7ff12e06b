package com.sun.pdfview.colorspace;

import com.sun.pdfview.PDFObject;

import inet.color.LabColorSpaceImpl;

import java.io.IOException;

/**
 * A Lab colour space: L* from 0 to 100, a* and b* within the /Range of its dictionary.
 */
public class LabColorSpace extends PDFColorSpace {

    /**
     * a* and b* span -100 to 100 when the dictionary has no /Range.
     */
    private final float[] range = { -100, 100, -100, 100 };

    LabColorSpace(PDFObject dict) throws IOException {
        super(new LabColorSpaceImpl(dict));
        PDFObject r = dict.getDictRef("Range");
        for (int i = 0; r != null && i < 4; i++) {
            range[i] = r.getAt(i).getFloatValue();
        }
    }

    /** Image samples span L* 0 to 100 and the a* and b* ranges. */
    @Override
    public float[] getDefaultDecode(int bpc) {
        // The bpc does not affect the range.
        return new float[] { 0, 100, range[0], range[1], range[2], range[3] };
    }
}
