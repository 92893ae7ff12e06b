/*
 * Returns the merged argument list unchanged, so every value keeps its number.
 */
package com.sun.pdfview.function.cmds;

import java.util.List;

public class CvrCmd extends PSCmd {
    CvrCmd(List<Double> cmdArguments) {
        super(cmdArguments);
    }

    @Override
    public List<Double> exec(List<Double> stack) {
        //Currently we has only real procedure
        return prepareArgumentList(stack);
    }
}
