package com.callerio.jeb.rcpclient.util.regex;

import java.util.regex.PatternSyntaxException;

/**
 * A pattern that strings are matched against.
 */
public interface IPattern {
    /**
     * @throws PatternSyntaxException if the pattern is not valid
     */
    void setPattern(String pattern) throws PatternSyntaxException;

    boolean match(String s);
}
