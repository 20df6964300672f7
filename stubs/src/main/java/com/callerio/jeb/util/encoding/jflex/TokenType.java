// Stand-in for the engine's library: kinds of tokens given by the lexers.
package com.callerio.jeb.util.encoding.jflex;

public enum TokenType {
    COMMENT,
    /** Documentation comment (e.g. a docstring). */
    COMMENT2,
    IDENTIFIER,
    KEYWORD,
    /** Keyword-like constant or builtin (e.g. True, None, self). */
    KEYWORD2,
    NUMBER,
    REGEX,
    REGEX2,
    STRING,
    /** Multi-line string. */
    STRING2,
    /** Name of a type being declared. */
    TYPE,
    /** Builtin type. */
    TYPE2,
    OPERATOR
}
