// Stand-in for the engine's library: a token given by a lexer.
package com.callerio.jeb.util.encoding.jflex;

public class Token {
    public final TokenType type;
    /** Offset of the token's first character in the text. */
    public final int start;
    public final int length;

    public Token(TokenType type, int start, int length) {
        this.type = type;
        this.start = start;
        this.length = length;
    }

    @Override
    public String toString() {
        return type + "@" + start + ":" + length;
    }
}
