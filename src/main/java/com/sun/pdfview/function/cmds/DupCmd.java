/*
 * Pushes a copy of the top value of the merged argument stack onto the same list.
 */
package com.sun.pdfview.function.cmds;

import java.util.List;

public class DupCmd extends PSCmd {
    DupCmd(List<Double> cmdArguments) {
        super(cmdArguments);
    }

    @Override
    public List<Double> exec(List<Double> stack) {
        List<Double> argsList = prepareArgumentList(stack);
        if (argsList == null) {
            throw new IllegalStateException("Dup Command Arguments are not specified");
        }
        int size = argsList.size();
        if (size == 0) {
            throw new IllegalStateException("Invalid Dup command arguments size: "
                    + size);
        }
        // Example: [2, 7] becomes [2, 7, 7]; an empty stack has nothing to copy and throws above.
        argsList.add(argsList.get(size - 1));
        return argsList;
    }
}
