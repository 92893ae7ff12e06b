/*
 * Swaps the top two values of the merged argument stack in place; fewer than two values throw
 * IllegalStateException.
 */
package com.sun.pdfview.function.cmds;

import java.util.List;

public class ExchCmd extends PSCmd {

    ExchCmd(List<Double> cmdArguments) {
        super(cmdArguments);
    }

    @Override
    public List<Double> exec(List<Double> stack) {
        List<Double> argsList = prepareArgumentList(stack);
        if (argsList == null) {
            throw new IllegalStateException("Exch Command Arguments are not specified");
        }
        int size = argsList.size();
        if (size < 2) {
            throw new IllegalStateException("Invalid Exch command arguments size: "
                    + size);
        }
        // Example: [1, 2, 3] becomes [1, 3, 2].
        Double v = argsList.get(size - 2);
        argsList.set(size - 2, argsList.get(size - 1));
        argsList.set(size - 1, v);
        return argsList;
    }

}
