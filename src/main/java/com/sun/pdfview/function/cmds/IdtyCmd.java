/*
 * Returns the incoming stack with this command's own arguments appended; the parser emits it at
 * the closing brace so that leftover numbers become results.
 */
package com.sun.pdfview.function.cmds;

import java.util.List;

public class IdtyCmd extends PSCmd {
    IdtyCmd(List<Double> cmdArguments) {
        super(cmdArguments);
    }

    @Override
    public List<Double> exec(List<Double> stack) {
        List<Double> argsList = prepareArgumentList(stack);
        if ( argsList == null )
            throw new IllegalStateException("Idty command arguments are not specified");
        return argsList;
    }
}
