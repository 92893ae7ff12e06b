package com.sun.pdfview.function.cmds;

import com.sun.pdfview.function.PSCmdParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A procedure whose tokens are interpreted when it is executed
 */
public class PSExpression extends PSCmd {
   /**
    *  symbolic constant of procedure identity command
    */
    public static final double PROCCMD = 0.0;

    /**
     * procedure parsed to given moment
     */
    private List<PSCmdParser.Token> tokenList = new ArrayList<PSCmdParser.Token>();
    /**
     * Procedure tokens are stored unexecuted and only interpreted when exec runs.
     */
    private boolean closed;
    /**
     * parser for  processing tokens and expression
     */
    private PSCmdParser parser;

    public PSExpression(List<Double> cmdArguments,  PSCmdParser parser) {
        super(cmdArguments);
        this.parser = parser;
    }

    /**
     * Executes this pseudo command on the stack of arguments
     *
     * @param stack the incoming list of arguments for this command
     * @return the outcoming list of arguments
     */
    @Override
    public List<Double> exec(List<Double> stack) {
        // Each command token runs immediately on the running stack through the parser, so nested
        // command results feed the next token.
        for (int i = 0; i < tokenList.size(); i++) {
            PSCmdParser.Token token = tokenList.get(i);
            stack = parser.interpretToken(token, stack);
        }
        return stack;
    }

    /**
     * adds next incoming token at the end of list of processed tokens
     * @param token the token to add
     */
    public void addToken(PSCmdParser.Token token) {
       tokenList.add(token);
    }
}
