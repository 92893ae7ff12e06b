package com.sun.pdfview.function;

import com.sun.pdfview.PDFObject;

import java.io.IOException;

/**
 * A function of a PDF file (tint transforms, shadings): m inputs clipped to its /Domain give n
 * outputs, clipped to its /Range when it has one.
 */
public abstract class PDFFunction {

    private final float[] domain;
    /** Null when the function has no /Range. */
    private final float[] range;

    protected PDFFunction(PDFObject obj) throws IOException {
        // Domain is read without a default; calculate and getNumInputs need it.
        domain = floats(obj.getDictRef("Domain"), null);
        range = floats(obj.getDictRef("Range"), null);
    }

    /** The function a dictionary or stream describes, read once and kept in the object's cache. */
    public static PDFFunction getFunction(PDFObject obj) throws IOException {
        Object cached = obj.getCache();
        // One PDF object shared by several shadings or color spaces is parsed once. A cache
        // holding anything else is replaced.
        if (cached instanceof PDFFunction) {
            return (PDFFunction) cached;
        }
        int type = obj.getDictRef("FunctionType").getIntValue();
        PDFFunction function;
        switch (type) {
        case 0:
            function = new FunctionType0(obj);
            break;
        case 2:
            function = new FunctionType2(obj);
            break;
        case 3:
            function = new FunctionType3(obj);
            break;
        case 4:
            function = new FunctionType4(obj);
            break;
        default:
            throw new IOException("Unknown function type " + type);
        }
        obj.setCache(function);
        return function;
    }

    /** The numbers of an array, or the default when the array is missing. */
    static float[] floats(PDFObject array, float[] defaults) throws IOException {
        if (array == null) {
            // The default is returned as given, and may be null.
            return defaults;
        }
        PDFObject[] items = array.getArray();
        float[] values = new float[items.length];
        for (int i = 0; i < items.length; i++) {
            values[i] = items[i].getFloatValue();
        }
        return values;
    }

    /** Maps x linearly from xmin..xmax onto ymin..ymax. */
    static float interpolate(float x, float xmin, float xmax, float ymin, float ymax) {
        // An empty input interval gives ymin, avoiding a division by zero. interpolate(0.5, 0, 1,
        // 0, 255) = 127.5.
        return xmax == xmin ? ymin : ymin + (x - xmin) * (ymax - ymin) / (xmax - xmin);
    }

    static float clip(float x, float min, float max) {
        return x < min ? min : x > max ? max : x;
    }

    public int getNumInputs() {
        return domain.length / 2;
    }

    /** The number of outputs: the size of /Range, or what the type says. */
    public int getNumOutputs() {
        // Throws when there is no /Range; types that may lack one override this.
        return range.length / 2;
    }

    protected float getDomain(int i) {
        return domain[i];
    }

    /** The outputs for the inputs, each clipped to its domain, clipped to the range. */
    public float[] calculate(float[] inputs) {
        float[] in = new float[getNumInputs()];
        for (int i = 0; i < in.length; i++) {
            // Inputs not supplied count as 0 before clipping.
            in[i] = clip(i < inputs.length ? inputs[i] : 0, domain[2 * i], domain[2 * i + 1]);
        }
        float[] out = doFunction(in);
        if (range != null) {
            // Only outputs with a matching pair in /Range are clipped.
            for (int i = 0; i < out.length && 2 * i + 1 < range.length; i++) {
                out[i] = clip(out[i], range[2 * i], range[2 * i + 1]);
            }
        }
        return out;
    }

    /** The outputs for inputs already clipped to the domain. */
    protected abstract float[] doFunction(float[] inputs);
}
