/*
 * Adapts TokenExtractor so that delimiter matching goes to a supplied IStringDelimiterFinder,
 * while the whitespace finder is still passed to the superclass constructor.
 */
package com.callerio.jeb.rcpclient.util.asm;

import com.callerio.jeb.util.format.TokenExtractor;

/**
 * TokenExtractor which uses a customizable {@link IStringDelimiterFinder} to find custom
 * delimiters.
 * 
 */
public class StringTokenExtractor extends TokenExtractor {
    private IStringDelimiterFinder delimiterFinder;

    public StringTokenExtractor(IStringDelimiterFinder delimiterFinder) {
        super(TokenExtractor.DF_WhiteSpace);
        this.delimiterFinder = delimiterFinder;
    }

    @Override
    protected boolean match(String s, int index) {
        // Each call is forwarded unchanged, so the finder sees the whole string and the index
        // being tested.
        return delimiterFinder.isDelimiter(s, index);
    }

    @FunctionalInterface
    public interface IStringDelimiterFinder {
        boolean isDelimiter(String s, int index);
    }
}
