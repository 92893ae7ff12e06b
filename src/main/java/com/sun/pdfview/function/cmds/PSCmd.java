package com.sun.pdfview.function.cmds;

import com.sun.pdfview.function.PSCmdParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of PostScript Command to be used in context of  PDFReader framework.
 * This class can be constructed by factory method "public static PSCmd getCmd(..)"
 */
public abstract class PSCmd implements Serializable {
    /**
     * arguments need to implement this command
     */
    private List<Double> cmdArguments;

    /**
     * Constructor to make instance, initialize only by PSCmd class(other classes from same pakage)
     *
     * @param cmdArguments arguments for this commands
     */
    PSCmd(List<Double> cmdArguments) {
        // The list is kept by reference; prepareArgumentList appends it into the incoming stack on
        // each exec.
        this.cmdArguments = cmdArguments;
    }

    /**
     * Executes this command on the stack of arguments
     *
     * @param stack the incoming list of arguments for this command
     * @return the outcoming list of arguments
     */
    public abstract List<Double> exec(List<Double> stack);

    /**
     * Factory method. Recognize  postscript specific command by
     * command name and create corresponding PSCmd to be used in
     * Function works.
     * <p/>
     * At the moment the method detects and creates if, add, sub, mul, cvr, le, lt, gt, ge,
     * pop, dup, exch, roll, index and idty.
     *
     * @param cmdName   the command name
     * @param nameIndex the command name index
     * @param cmdArgs   start arguments of command
     * @param cmdParser the parser which parsed command
     * @return built command implementation
     * @throws UnsupportedOperationException the command builder not implemented for command, detected in postscript
     */
    public static PSCmd getCmd(String cmdName, int nameIndex, List<Double> cmdArgs, PSCmdParser cmdParser) {
        // valueOf throws IllegalArgumentException for a name that is not an operator, so the
        // UnsupportedOperationException below is only raised for known operators that have no
        // implementation.
        PSOperators operator = PSOperators.valueOf(cmdName.toUpperCase());
        PSCmd res = null;
        switch (operator) {
            case IF:
                res = new IfCmd(cmdArgs, cmdParser);
                break;
            case ADD:
                res = new AddCmd(cmdArgs);
                break;
            case CVR:
                //Currently Cvr doesn't do anything
                res = new CvrCmd(cmdArgs);
                break;
            case LE:
                res = new LeCmd(cmdArgs);
                break;
            case LT:
                res = new LtCmd(cmdArgs);
                break;
            case GT:
                res = new GtCmd(cmdArgs);
                break;
            case GE:
                res = new GeCmd(cmdArgs);
                break;

            case SUB:
                res = new SubCmd(cmdArgs);
                break;
            case MUL:
                res = new MulCmd(cmdArgs);
                break;
            case POP:
                 res =  new PopCmd(cmdArgs);
                 break;
            case DUP:
                 res =  new DupCmd(cmdArgs);
                 break;
            case EXCH:
                 res =  new ExchCmd(cmdArgs);
                 break;
            case ROLL:
                 res =  new RollCmd(cmdArgs);
                 break;
            case INDEX:
                 res =  new IndexCmd(cmdArgs);
                 break;
            case IDTY:
                 res =  new IdtyCmd(cmdArgs);
                 break;
            default: {
                throw new UnsupportedOperationException("ps command: " + cmdName);
            }
        }
        return res;
    }

    /**
     * Merges the current available arguments list with incoming arguments stack.
     *
     * @param argStack the incoming arguments list
     * @return merged arguments
     */
    List<Double> prepareArgumentList(List<Double> argStack) {
        // The stored arguments are appended after the incoming stack, so they end up on top. The
        // incoming list itself is modified.
        if (cmdArguments != null) {
            if (argStack == null)
                argStack = new ArrayList<>();
            argStack.addAll(cmdArguments);
        }
        return argStack;
    }

    /**
     * Compares this object with the specified object
     *
     * @param obj the specified object
     * @return true, if objects represent the same Posctscript command, false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        // Two commands are equal only when they have the same concrete class and equal argument
        // lists.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PSCmd other = (PSCmd) obj;
        if (cmdArguments == null) {
            if (other.cmdArguments != null)
                return false;
        } else if (!cmdArguments.equals(other.cmdArguments))
            return false;
        return true;
    }
}
