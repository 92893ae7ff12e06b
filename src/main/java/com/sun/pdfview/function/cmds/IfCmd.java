package com.sun.pdfview.function.cmds;

import com.sun.pdfview.function.PSCmdParser;

import java.util.List;

/**
 * Implementation of PostScript If Command to be used in context of  PDFReader framework.
 * This class can be constructed only from its package.
 */
public class IfCmd extends PSCmd {
    /**
     * link to parser for the ability to get byte command to be executed
     */
    private PSCmdParser cmdParser;

    /**
     * Constructor to make instance, initialize only by PSCmd class(other classes from same pakage)
     *
     * @param cmdArguments arguments for this commands
     */
    IfCmd(List<Double> cmdArguments, PSCmdParser cmdParser) {
        super(cmdArguments);
        this.cmdParser = cmdParser;
    }

    /**
     * Executes this command on the stack of arguments
     *
     * @param list the incoming list of arguments for this command
     * @return the outcoming list of arguments
     */
    @Override
    public List<Double> exec(List<Double> list) {
        // Expects the stack to end with a condition and a procedure index, for example [x, 1, 0]
        // runs procedure 0 on [x].
        List<Double> argsList = prepareArgumentList(list);
        if (argsList == null) {
            throw new IllegalStateException("If command arguments are not specified");
        }
        int size = argsList.size();
        if (size < 2) {
            throw new IllegalStateException("Invalid If command arguments size: "
                    + size);
        }
        double condition = argsList.get(size - 2);
        double proc = argsList.get(size - 1);
        // Both operands are dropped whether or not the procedure runs.
        List<Double> res = argsList.subList(0, size - 2);
        // Only exact 0.0 and 1.0, as pushed by the relation commands, count as booleans.
        if (condition != 1.0 && condition != 0.0) {
            throw new IllegalStateException(" boolean value is not defined ");
        }
        if (condition != 0.0) {// if not false
            // The index is stored as a double on the stack, so it is rounded back to an int.
            int index = (int) Math.round(proc);
            res = cmdParser.getExpression(index).exec(res);
        }
        return res;
    }
}
