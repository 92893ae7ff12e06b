/*
 * Pops the top two values of the merged argument stack and pushes their sum.
 */
package com.sun.pdfview.function.cmds;

import java.util.List;

public class AddCmd extends PSCmd {
    AddCmd(List<Double> cmdArguments) {
        super(cmdArguments);
    }

    @Override
    public List<Double> exec(List<Double> stack) {
        List<Double> argsList = prepareArgumentList(stack);
        if (argsList == null) {
            throw new IllegalStateException("Add Command Arguments are not specified");
        }
        int size = argsList.size();
        if (size < 2) {
            throw new IllegalStateException("Invalid Add command arguments size: "
                    + size);
        }
        double v1 = argsList.get(size - 2);
        double v2 = argsList.get(size - 1);
        // The view drops the top value, and setting its last slot stores the sum, so [3, 4, 5]
        // becomes [3, 9].
        List<Double> res = argsList.subList(0, size - 1);
        res.set(size - 2, Double.valueOf(v1 + v2));
        return res;
    }

}
