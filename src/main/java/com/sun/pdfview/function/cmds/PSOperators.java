package com.sun.pdfview.function.cmds;

/**
 * The names are the uppercase forms of the PostScript operators; getCmd looks them up through
 * toUpperCase.
 */
public enum PSOperators {
    //arithmetics
    ABS,
    ADD,
    ATAN,
    CEILING,
    COS,
    CVI,
    CVR,
    DIV,
    EXP,
    FLOOR,
    IDIV,
    LN,
    LOG,
    MOD,
    MUL,
    NEG,
    ROUND,
    SIN,
    SQRT,
    SUB,
    TRUNCATE,
    //logical, bit operation
    AND,
    BITSHIFT,
    EQ,
    FALSE,
    GE,
    GT,
    LE,
    LT,
    NE,
    NOT,
    OR,
    TRUE,
    XOR,
    //procedure execution
    IF,
    IFELSE,
    //stack manipulation
    COPY,
    DUP,
    EXCH,
    INDEX,
    POP,
    ROLL,
    /**
     * Only the parser creates IDTY, never the program text.
     */
    IDTY //is creating by the parser begin command not from the ps text.
    ;
}
