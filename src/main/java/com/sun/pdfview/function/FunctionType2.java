/*
 * Evaluates an exponential function of one input. The constructor reads C0 and C1, defaulting to
 * [0] and [1], and the exponent N. doFunction raises the input to N and blends each pair of C0 and
 * C1 entries, giving one output per C0 entry.
 */
package com.sun.pdfview.function;

import com.sun.pdfview.PDFObject;

import java.io.IOException;

/**
 * An exponential interpolation function: C0 + x^N (C1 - C0) for one input.
 */
public class FunctionType2 extends PDFFunction {

    private final float[] c0;
    private final float[] c1;
    private final float n;

    FunctionType2(PDFObject obj) throws IOException {
        super(obj);
        c0 = floats(obj.getDictRef("C0"), new float[] { 0 });
        c1 = floats(obj.getDictRef("C1"), new float[] { 1 });
        n = obj.getDictRef("N").getFloatValue();
    }

    @Override
    public int getNumOutputs() {
        return c0.length;
    }

    @Override
    protected float[] doFunction(float[] inputs) {
        // For example, N = 2 and input 0.5 give 0.25, so C0 0 and C1 1 yield 0.25. A negative
        // input with a fractional N gives NaN from Math.pow.
        double xn = Math.pow(inputs[0], n);
        float[] out = new float[c0.length];
        for (int j = 0; j < out.length; j++) {
            out[j] = (float) (c0[j] + xn * (c1[j] - c0[j]));
        }
        return out;
    }
}
