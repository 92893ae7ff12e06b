/*
 * Gives RelationCmd the < test of the second-from-top value against the top one, with 1.0 for true
 * and 0.0 for false.
 */
package com.sun.pdfview.function.cmds;

import java.util.List;

public class LtCmd extends RelationCmd {
    LtCmd(List<Double> cmdArguments) {
        super(cmdArguments);
    }

    @Override
    double getResult(double v1, double v2) {
        return v1 < v2 ? 1.0 : 0.0;
    }
}
