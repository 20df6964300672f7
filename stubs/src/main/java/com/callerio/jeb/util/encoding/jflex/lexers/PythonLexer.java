// Stand-in for the engine's library: a lexer of Python source, for highlighting.
package com.callerio.jeb.util.encoding.jflex.lexers;

import com.callerio.jeb.util.encoding.jflex.Token;
import com.callerio.jeb.util.encoding.jflex.TokenType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Splits Python source into tokens. Blanks and line breaks give no token; a string that is not
 * closed runs to the end of its line (or of the text, for a triple-quoted one).
 */
public class PythonLexer {
    private static final Set<String> KEYWORDS = Set.of("and", "as", "assert", "async", "await", "break", "class",
            "continue", "def", "del", "elif", "else", "except", "exec", "finally", "for", "from", "global", "if",
            "import", "in", "is", "lambda", "nonlocal", "not", "or", "pass", "print", "raise", "return", "try",
            "while", "with", "yield");
    private static final Set<String> KEYWORDS2 = Set.of("True", "False", "None", "self", "cls");
    private static final Set<String> BUILTIN_TYPES = Set.of("bool", "bytes", "complex", "dict", "float",
            "frozenset", "int", "list", "object", "set", "str", "tuple", "type");

    public List<Token> parse(String text) {
        List<Token> tokens = new ArrayList<>();
        int n = text.length();
        int i = 0;
        String prevWord = null;
        while(i < n) {
            char c = text.charAt(i);
            int start = i;
            if(Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if(c == '#') {
                while(i < n && text.charAt(i) != '\n' && text.charAt(i) != '\r') {
                    i++;
                }
                tokens.add(new Token(TokenType.COMMENT, start, i - start));
                continue;
            }
            // string, with an optional prefix such as r, b, u, f, rb
            int q = i;
            while(q < n && q - i < 2 && "rRbBuUfF".indexOf(text.charAt(q)) >= 0) {
                q++;
            }
            if(q < n && (text.charAt(q) == '\'' || text.charAt(q) == '"')) {
                char quote = text.charAt(q);
                boolean triple = text.startsWith("" + quote + quote + quote, q);
                i = triple ? endOfTripleString(text, q + 3, quote) : endOfString(text, q + 1, quote);
                TokenType type = TokenType.STRING;
                if(triple) {
                    // a triple-quoted string standing alone as a statement is a docstring
                    type = isStatementStart(text, start) ? TokenType.COMMENT2 : TokenType.STRING2;
                }
                tokens.add(new Token(type, start, i - start));
                prevWord = null;
                continue;
            }
            if(Character.isLetter(c) || c == '_') {
                while(i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
                    i++;
                }
                String word = text.substring(start, i);
                TokenType type;
                if(KEYWORDS.contains(word)) {
                    type = TokenType.KEYWORD;
                }
                else if(KEYWORDS2.contains(word)) {
                    type = TokenType.KEYWORD2;
                }
                else if("class".equals(prevWord)) {
                    type = TokenType.TYPE;
                }
                else if(BUILTIN_TYPES.contains(word)) {
                    type = TokenType.TYPE2;
                }
                else {
                    type = TokenType.IDENTIFIER;
                }
                tokens.add(new Token(type, start, i - start));
                prevWord = word;
                continue;
            }
            if(Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1))) {
                // digits, hex/octal/binary letters, exponent, imaginary suffix, underscores
                while(i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '.'
                        || text.charAt(i) == '_' || (text.charAt(i) == '+' || text.charAt(i) == '-')
                                && (text.charAt(i - 1) == 'e' || text.charAt(i - 1) == 'E'))) {
                    i++;
                }
                tokens.add(new Token(TokenType.NUMBER, start, i - start));
                prevWord = null;
                continue;
            }
            i++;
            tokens.add(new Token(TokenType.OPERATOR, start, 1));
            prevWord = null;
        }
        return tokens;
    }

    private static int endOfString(String text, int i, char quote) {
        while(i < text.length()) {
            char c = text.charAt(i);
            if(c == '\\') {
                i += 2;
                continue;
            }
            if(c == '\n' || c == '\r') {
                return i;
            }
            i++;
            if(c == quote) {
                return i;
            }
        }
        return text.length();
    }

    private static int endOfTripleString(String text, int i, char quote) {
        String end = "" + quote + quote + quote;
        while(i < text.length()) {
            if(text.charAt(i) == '\\') {
                i += 2;
                continue;
            }
            if(text.startsWith(end, i)) {
                return i + 3;
            }
            i++;
        }
        return text.length();
    }

    /** True if only blanks precede this offset on its line. */
    private static boolean isStatementStart(String text, int offset) {
        for(int i = offset - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if(c == '\n' || c == '\r') {
                return true;
            }
            if(c != ' ' && c != '\t') {
                return false;
            }
        }
        return true;
    }
}
