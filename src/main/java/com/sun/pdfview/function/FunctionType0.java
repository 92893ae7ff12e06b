/*
 * Evaluates a sampled function. The constructor reads the grid sizes, the encode and decode ranges
 * and the bit-packed samples from the stream. For each input, doFunction maps the input from its
 * domain through /Encode to a grid coordinate, then blends the 2^m corners of the surrounding cell
 * with multilinear weights. It finally maps each sum from the 0..maxSample scale onto /Decode.
 */
package com.sun.pdfview.function;

import com.sun.pdfview.PDFObject;

import java.io.IOException;

/**
 * A sampled function: a table of samples over a grid of /Size points, interpolated linearly
 * between them.
 */
public class FunctionType0 extends PDFFunction {

    private final int[] size;
    private final float[] encode;
    private final float[] decode;
    private final int outputs;
    /** The samples, the first input varying fastest, as 0 to 2^bps - 1. */
    private final double[] samples;
    private final double maxSample;

    FunctionType0(PDFObject obj) throws IOException {
        super(obj);
        float[] sizes = floats(obj.getDictRef("Size"), null);
        size = new int[sizes.length];
        float[] defaultEncode = new float[2 * size.length];
        // The count is the product of all grid sizes, so a 3 by 4 grid has 12 sample points, each
        // holding one value per output.
        int count = 1;
        for (int i = 0; i < size.length; i++) {
            size[i] = (int) sizes[i];
            // The default /Encode is [0, size-1] for each input; the even entries stay 0.
            defaultEncode[2 * i + 1] = size[i] - 1;
            count *= size[i];
        }
        encode = floats(obj.getDictRef("Encode"), defaultEncode);
        // Without /Decode, the /Range array is used.
        decode = floats(obj.getDictRef("Decode"), floats(obj.getDictRef("Range"), null));
        outputs = decode.length / 2;
        int bps = obj.getDictRef("BitsPerSample").getIntValue();
        // The largest raw sample value, for example 255 for 8 bits.
        maxSample = Math.pow(2, bps) - 1;
        byte[] data = obj.getStream();
        samples = new double[count * outputs];
        long bit = 0;
        // The loop stops once the next sample would need a byte past the end of the stream,
        // leaving the remaining samples 0.
        for (int i = 0; i < samples.length && (bit + bps + 7) / 8 <= data.length; i++) {
            long value = 0;
            for (int b = 0; b < bps; b++, bit++) {
                // Bits are read most significant first, across byte boundaries: with 4 bits per
                // sample, a byte 0xA3 gives 10 and then 3.
                value = (value << 1) | ((data[(int) (bit >> 3)] >> (7 - (bit & 7))) & 1);
            }
            samples[i] = value;
        }
    }

    @Override
    public int getNumOutputs() {
        return outputs;
    }

    @Override
    protected float[] doFunction(float[] inputs) {
        int m = size.length;
        int[] low = new int[m];
        float[] frac = new float[m];
        for (int i = 0; i < m; i++) {
            float e = interpolate(inputs[i], getDomain(2 * i), getDomain(2 * i + 1), encode[2 * i], encode[2 * i + 1]);
            e = clip(e, 0, size[i] - 1);
            // The lower corner is capped at size-2 so that the corner above it stays on the grid:
            // with size 5 and e = 4.0, low is 3 and frac is 1. A size of 1 gives low 0 and frac 0.
            low[i] = Math.min((int) e, Math.max(0, size[i] - 2));
            frac[i] = e - low[i];
        }
        float[] out = new float[outputs];
        // every corner of the grid cell around the point, weighted by its distance
        for (int corner = 0; corner < (1 << m); corner++) {
            double weight = 1;
            int index = 0;
            int stride = 1;
            for (int i = 0; i < m; i++) {
                boolean high = (corner & (1 << i)) != 0;
                // The cap keeps a grid of size 1 in range; that corner's weight is 0 anyway.
                int pos = Math.min(low[i] + (high ? 1 : 0), size[i] - 1);
                weight *= high ? frac[i] : 1 - frac[i];
                // The first input varies fastest, so its stride is 1 and each later stride
                // multiplies in the earlier sizes.
                index += pos * stride;
                stride *= size[i];
            }
            // Skipping zero-weight corners saves their sample reads, for example every upper
            // corner when the point lies exactly on the grid.
            if (weight == 0) {
                continue;
            }
            for (int j = 0; j < outputs; j++) {
                out[j] += weight * samples[index * outputs + j];
            }
        }
        for (int j = 0; j < outputs; j++) {
            // The blended value is still on the raw sample scale, so it is mapped from
            // 0..maxSample onto this output's decode pair.
            out[j] = interpolate(out[j], 0, (float) maxSample, decode[2 * j], decode[2 * j + 1]);
        }
        return out;
    }
}
