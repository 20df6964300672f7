package com.callerio.jeb.rcpclient.util.regex;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A regular expression found anywhere in a string, case ignored. The empty pattern matches
 * everything.
 */
public class SimplePattern implements IPattern {
    private Pattern pattern;

    public SimplePattern(String pattern) {
        setPattern(pattern);
    }

    @Override
    public void setPattern(String pattern) throws PatternSyntaxException {
        this.pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    }

    @Override
    public boolean match(String s) {
        return pattern.matcher(s).find();
    }
}
