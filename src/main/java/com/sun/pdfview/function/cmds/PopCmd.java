/*
 * Drops the top value of the merged argument stack and returns the rest as a subList view of that
 * list.
 */
package com.sun.pdfview.function.cmds;

import java.util.List;

public class PopCmd  extends PSCmd{

    public PopCmd(List<Double> cmdArguments) {
        super(cmdArguments);
    }

    @Override
    public List<Double> exec(List<Double> stack) {
        List<Double> argsList = prepareArgumentList(stack);
        if ( argsList  == null )
            throw new IllegalStateException("Pop command arguments are not specified");
            int size = argsList.size();
            if ( size < 1 )
                throw new IllegalStateException("Invalid Pop command arguments size: "
                        + size);
            // Example: [1, 2] gives [1], and a single value gives an empty list.
            return  argsList.subList(0, size - 1);
    }
}
