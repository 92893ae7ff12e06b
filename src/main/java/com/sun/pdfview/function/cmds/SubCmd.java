package com.sun.pdfview.function.cmds;

import java.util.List;

public class SubCmd extends PSCmd {
    SubCmd(List<Double> cmdArguments) {
        super(cmdArguments);
    }

    /**
     * Replaces the top two values with the lower one minus the top one, for example [1, 5, 3]
     * becomes [1, 2]. The result is a view of the merged list.
     */
    @Override
    public List<Double> exec(List<Double> stack) {
        List<Double> argsList = prepareArgumentList(stack);
        if (argsList == null) {
            throw new IllegalStateException("Sub Command Arguments are not specified");
        }
        int size = argsList.size();
        if (size < 2) {
            throw new IllegalStateException("Invalid Sub command arguments size: "
                    + size);
        }
        double v1 = argsList.get(size - 2);
        double v2 = argsList.get(size - 1);
        // The view drops only the top value; for [1, 5, 3] it is [1, 5] before the set.
        List<Double> res = argsList.subList(0, size - 1);
        // size - 2 is the last index of the view, so the lower operand is overwritten with the
        // difference.
        res.set(size - 2, Double.valueOf(v1 - v2));
        return res;
    }

}
