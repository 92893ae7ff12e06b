/*
 * Turns the bytes of a PostScript calculator program into a list of PSCmd objects, and later
 * interprets the brace procedures found inside it. parse() pulls tokens from nextToken(), which
 * moves the shared position cursor through readNum() and readName(). Numbers gather in a pending
 * list that becomes the arguments of the next command. A nested brace block is stored as a
 * PSExpression, and its index is pushed as a number, which IfCmd resolves through getExpression().
 * PSExpression.exec() replays its stored tokens through interpretToken().
 */
package com.sun.pdfview.function;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.function.cmds.PSCmd;
import com.sun.pdfview.function.cmds.PSExpression;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

/**
 * the class parse PostScript commands
 */
public class PSCmdParser {
    /**
     * Token returned by nextToken(): BRCB is an opening brace, BRCE a closing one and EOS the end
     * of input.
     */
    public static class Token {
        public static final int CMD = 2;
        public static final int NUM = 3;
        public static final int BRCB = 5;
        public static final int BRCE = 4;
        public static final int EOS = 6;

        /**
         * One of the constants above; name is set only for CMD and value only for NUM.
         */
        public int type;
        public String name;
        public double value;
    }

    private byte[] psString;
    private int position;
    /**
     * Set by the first '{', which opens the function body; any later '{' starts a procedure.
     */
    private boolean runs;

    /**
     * current parsed procedure
     */
    private PSExpression currentExpression;
    /**
     * list of procedures for PSExpression
     */
    @Nullable
    private List<PSExpression> expressionsLis;

    PSCmdParser(byte[] psString) {
        this.psString = psString;
    }

    /**
     * One pass that ends at the body's closing brace, at the end of input or on EOS. Example: '{ 1
     * 2 add }' sets runs, gathers [1.0, 2.0] and returns a list holding one AddCmd with those
     * arguments.
     */
    List<PSCmd> parse() throws IllegalStateException {
        List<PSCmd> psList = new ArrayList<PSCmd>();
        List<Double> stack = new ArrayList<Double>();

        boolean isRun = true;
        while (isRun && position < psString.length) {
            Token token = nextToken();
            switch (token.type) {
                case Token.EOS:
                    Logger.getRootLogger().error("invalid position of eon of string");
                    isRun = false;
                    break;
                // Inner braces become procedures; a brace inside an open procedure is rejected.
                case Token.BRCB: {
                    if (runs) {//already
                        if (currentExpression != null) {
                            //postcript doesn't allow to define procedure in procedure
                            throw new IllegalStateException("procedure is already running");
                        }
                        currentExpression = new PSExpression(stack, this);
                        if (expressionsLis == null) {
                            expressionsLis = new ArrayList<PSExpression>();
                        }
                        expressionsLis.add(currentExpression);
                        continue;
                    }
                    runs = true;
                    break;
                }
                // Closing a procedure pushes its index like a number: in '{ 0 { 5 } if }' the
                // pending [0.0] becomes [0.0, 0.0], where the second value names procedure 0, and
                // 'if' takes both as its arguments.
                case Token.BRCE: {
                    if (currentExpression != null) {
                        //the index of the closed procedure goes on the stack
                        double procId = getProcId();
                        if (stack == null) {
                            stack = new ArrayList<Double>();
                        }
                        stack.add(procId);
                        currentExpression = null;
                        continue;
                    }
                    // Closing the body wraps the numbers that no command consumed in an IDTY
                    // command, so they still reach the output; with nothing pending, the loop runs
                    // on until input ends.
                    if (stack != null && stack.size() != 0) {
                        //last identity command of procedure
                        PSCmd cmd = PSCmd.getCmd("IDTY", Token.CMD, stack, this);
                        psList.add(cmd);
                        stack = null;
                        isRun = false;
                    }
                }
                break;
                // Tokens inside an open procedure are stored without being run until the procedure
                // executes.
                default: {
                    if (currentExpression != null) {
                        currentExpression.addToken(token);
                    } else {
                        //just interpret token
                        stack = proceedToken(token, psList, stack);
                    }
                }
            }
        }
        return psList;
    }

    /**
     * Parse-time step: a name becomes a command that owns the numbers gathered since the previous
     * command, and the pending list is then reset; a number is appended instead. The caller keeps
     * the returned list as its new pending list.
     */
    List<Double> proceedToken(Token token, List<PSCmd> psList, List<Double> stack) {
        switch (token.type) {
           case Token.CMD: {
                if (currentExpression != null) {
                    currentExpression.addToken(token);
                } else {
                    PSCmd cmd = PSCmd.getCmd(token.name, token.type, stack, this);
                    psList.add(cmd);
                    stack = null;
                }
                break;
            }
           case Token.NUM: {
                if (stack == null) {
                    stack = new ArrayList<Double>();
                }
                stack.add(token.value);
                break;
            }
            default:
                break;
        }
        return stack;
    }

    /**
     * Run-time counterpart of proceedToken(), called by PSExpression.exec(): a name is built and
     * executed at once on the current stack, and the list it returns replaces the stack.
     */
    public List<Double> interpretToken(Token token, List<Double> stack) {
        switch (token.type) {
           case Token.CMD: {
                    PSCmd cmd = PSCmd.getCmd(token.name, token.type, stack, this);
                    stack = cmd.exec(null);
               break;
           }
          case Token.NUM: {
                if (stack == null) {
                    stack = new ArrayList<Double>();
                }
                stack.add(token.value);
                break;
            }
            default:
                break;
        }
        return stack;
    }


    /**
     * Skips white space and '%' comments, then classifies one byte. It returns EOS at the end of
     * input and throws on anything but a number start, a lowercase letter or a brace.
     */
    private Token nextToken() {
        Token token = new Token();
        while (position < psString.length && PDFFile.isWhiteSpace(psString[position])) {
            position++;
        }
        if (position >= psString.length) {
            token.type = Token.EOS;
            return token;
        }
        byte c = psString[position++];

        //ignore space
        while (Character.isWhitespace(c)) {
            if (position < psString.length) {
                c = psString[position++];
            }
        }
        //for comment
        while (c == '%') {
            // A comment runs to the newline, and the white space after it is skipped; consecutive
            // comment lines repeat the outer loop.
            StringBuffer comment = new StringBuffer();
            while (position < psString.length && c != '\n') {
                comment.append((char) c);
                c = psString[position++];
            }
            while (position < psString.length && PDFFile.isWhiteSpace(c)) {
                c = psString[position++];
            }
        }

        if (c == '.' || c == '-' || (c >= '0' && c <= '9')) { //number
            // Step back so readNum() rereads the sign, point or first digit.
            position--;
            token.type = Token.NUM;
            token.value = readNum();
        } else if (c >= 'a' && c <= 'z') { //string + index
            token.type = Token.CMD;
            token.name = readName();
        } else if (c == '}') { //}
            token.type = Token.BRCE;
        } else if (c == '{') { //{
            token.type = Token.BRCB;
        } else {
            throw new IllegalStateException("EOF not found");
        }
        return token;
    }

    /**
     * Builds the value digit by digit. Example: '-12.5' sets isNeg, reads 1 and then 12, switches
     * to fractions at '.', adds 5 * 0.1 to get 12.5 and returns -12.5.
     */
    private double readNum() {
        byte symbol = psString[position++];
        boolean isNeg = symbol == '-';
        boolean isDecimal = symbol == '.';
        double decPow = isDecimal ? 0.1 : 1.0; // position of decimal
        double result = symbol >= '0' && symbol <= '9' ? symbol - '0' : 0;
        while (true) {
            symbol = psString[position++];
            if (symbol == '.') {
                // A second point ends the number, so '1.2.3' yields 1.2 and leaves '.3' for the
                // next token.
                if (isDecimal) {
                    position--;
                    break;
                }
                isDecimal = true;
                decPow = 0.1;
            } else if (symbol >= '0' && symbol <= '9') {
                int c = symbol - '0';
                if (isDecimal) {
                    result += c * decPow;
                    decPow *= 0.1;
                } else {
                    result = result * 10.0 + c;
                }
            } else {
                position--;
                break;
            }
        }
        return isNeg ? -result : result;
    }

    private String readName() {
        // Starts one byte back to include the letter nextToken() already consumed; names are
        // lowercase letters only.
        int start = position - 1;
        while (position < psString.length) {
            byte c = psString[position++];
            if (c >= 'a' && c <= 'z') {
            } else {
                position--;
                break;
            }
        }
        return new String(psString, start, position - start);
    }

    /**
     * Resolves the procedure index that a closing brace pushed; IfCmd rounds the stack value
     * before calling this.
     */
    public PSExpression getExpression(int procId) throws IndexOutOfBoundsException {
        if (procId < 0 || procId >= expressionsLis.size()) {
            throw new IndexOutOfBoundsException("invalid index of ps expression " + procId);
        }
        return expressionsLis.get(procId);
    }

    /**
     * The most recently added procedure is the one being closed, since procedures cannot nest.
     */
    private int getProcId() {
        return expressionsLis.size() - 1;
    }
}
