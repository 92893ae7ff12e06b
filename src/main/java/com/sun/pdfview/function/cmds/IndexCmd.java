/*
 * Replaces the top value n with a copy of the element n places below it, where the element just
 * under n counts as 0.
 */
package com.sun.pdfview.function.cmds;

import java.util.List;

public class IndexCmd extends PSCmd {
    IndexCmd(List<Double> cmdArguments) {
        super(cmdArguments);
    }

    @Override
    public List<Double> exec(List<Double> stack) {
        List<Double> argsList = prepareArgumentList(stack);
        if (argsList == null)
            throw new IllegalStateException("Index command arguments are not specified");
        int size = argsList.size();
        if (size < 2) {
            throw new IllegalStateException("Invalid Index command arguments size: "
                    + size);
        }
        int n = (int) Math.round(argsList.get(size - 1));
        // At least n + 1 values must sit under n for that slot to exist.
        if (size < n + 2) {
            throw new IllegalStateException("Invalid Index command arguments size: "
                    + size + "; n=" + n);
        }
        // Example: [7, 8, 9, 1] has size 4 and n 1, so slot 1 (value 8) replaces the top, giving
        // [7, 8, 9, 8].
        argsList.set(size - 1, argsList.get(size - 2 - n));
        return argsList;
    }

}
