/*
 * Replaces the top two values of the merged argument stack with their product, working in place on
 * the list.
 */
package com.sun.pdfview.function.cmds;

import java.util.List;

public class MulCmd extends PSCmd {

    public MulCmd(List<Double> cmdArguments) {
        super(cmdArguments);
    }

    @Override
    public List<Double> exec(List<Double> stack) {
        List<Double> argsList = prepareArgumentList(stack);
        if (argsList == null) {
            throw new IllegalStateException("Mul Command Arguments are not specified");
        }
        int size = argsList.size();
        if (size < 2) {
            throw new IllegalStateException("Invalid Mul command arguments size: "
                    + size);
        }
        Double v1 = argsList.get(size - 2);
        Double v2 = argsList.get(size - 1);
        // Example: [2, 3, 4] becomes [2, 12]; the product goes into the lower slot before the top
        // slot is removed.
        argsList.set(size - 2, v1 * v2);
        argsList.remove(size - 1);
        return argsList;
    }
}
