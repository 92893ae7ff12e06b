package com.sun.pdfview.function;

import com.sun.pdfview.PDFObject;

import java.io.IOException;

/**
 * A stitching function: the domain split at /Bounds into parts, each mapped through /Encode onto
 * one of /Functions.
 */
public class FunctionType3 extends PDFFunction {

    private final PDFFunction[] functions;
    private final float[] bounds;
    private final float[] encode;

    FunctionType3(PDFObject obj) throws IOException {
        super(obj);
        PDFObject[] items = obj.getDictRef("Functions").getArray();
        functions = new PDFFunction[items.length];
        for (int i = 0; i < items.length; i++) {
            functions[i] = getFunction(items[i]);
        }
        // No bounds means one part covering the whole domain.
        bounds = floats(obj.getDictRef("Bounds"), new float[0]);
        encode = floats(obj.getDictRef("Encode"), null);
    }

    @Override
    public int getNumOutputs() {
        // Every function of the list is taken to have as many outputs as the first.
        return functions[0].getNumOutputs();
    }

    @Override
    protected float[] doFunction(float[] inputs) {
        float x = inputs[0];
        int k = 0;
        // parts are [low, bound) except that a first part of width 0 holds its point
        while (k < bounds.length && (x > bounds[k] || x == bounds[k] && (k > 0 || bounds[0] != getDomain(0)))) {
            k++;
        }
        // For domain [0, 1] with bounds [0.5], x = 0.5 falls into the second part, and x = 1 falls
        // into the last part.
        float low = k == 0 ? getDomain(0) : bounds[k - 1];
        float high = k == bounds.length ? getDomain(1) : bounds[k];
        // A part of width 0 gets encode[2k], as interpolate returns ymin when the interval is
        // empty.
        return functions[k].calculate(new float[] { interpolate(x, low, high, encode[2 * k], encode[2 * k + 1]) });
    }
}
