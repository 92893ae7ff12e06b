/*
 * Shared execution for the comparison commands: the top two values of the merged argument stack
 * are replaced by one flag from getResult().
 */
package com.sun.pdfview.function.cmds;

import java.util.List;

/**
 * A helper class for relation commands
 */
public abstract class RelationCmd extends PSCmd {
    RelationCmd(List<Double> cmdArguments) {
        super(cmdArguments);
    }

    @Override
    public List<Double> exec(List<Double> stack) {
        List<Double> argsList = prepareArgumentList(stack);
        if (argsList == null) {
            throw new IllegalStateException("Relation Command Arguments are not specified");
        }
        int size = argsList.size();
        if (size < 2) {
            throw new IllegalStateException("Invalid Relation command arguments size: "
                    + size);
        }
        double v1 = argsList.get(size - 2);
        double v2 = argsList.get(size - 1);
        // The second-from-top value is the left operand, so with GtCmd the stack [5, 3] becomes
        // [1.0].
        List<Double> res = argsList.subList(0, size - 1);
        res.set(size - 2, getResult(v1, v2));
        return res;
    }

    /**
     * Subclasses return 1.0 for true and 0.0 for false, the only values IfCmd accepts as a
     * condition.
     */
    abstract double getResult(double v1, double v2);
}
