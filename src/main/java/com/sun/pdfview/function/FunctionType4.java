package com.sun.pdfview.function;

import com.sun.pdfview.PDFObject;
import com.sun.pdfview.function.cmds.PSCmd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A PostScript calculator function: its program is parsed once into commands, which are run on a
 * stack holding the inputs; the values left on the stack are the outputs.
 */
public class FunctionType4 extends PDFFunction {

    private final List<PSCmd> commands;

    FunctionType4(PDFObject obj) throws IOException {
        super(obj);
        try {
            commands = new PSCmdParser(obj.getStream()).parse();
        } catch (RuntimeException e) {
            // Any parse failure surfaces as an IOException, like every other unreadable function.
            throw new IOException("PostScript function not usable: " + e.getMessage(), e);
        }
    }

    @Override
    protected float[] doFunction(float[] inputs) {
        List<Double> stack = new ArrayList<Double>();
        for (float input : inputs) {
            stack.add((double) input);
        }
        for (PSCmd cmd : commands) {
            // a fresh list each time, so the views the operators return do not nest
            stack = new ArrayList<Double>(cmd.exec(stack));
        }
        // The outputs are the topmost values, the last one on top. When the stack holds too few,
        // the missing leading outputs are 0.
        float[] out = new float[getNumOutputs()];
        int first = stack.size() - out.length;
        for (int i = 0; i < out.length; i++) {
            out[i] = first + i >= 0 ? stack.get(first + i).floatValue() : 0;
        }
        return out;
    }
}
