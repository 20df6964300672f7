/*
 * Holds the settings of one search as plain mutable fields, which a finder stores and reuses for
 * later searches. By default a search is forward, literal and case-insensitive, and it wraps
 * around.
 */
package com.callerio.jeb.rcpclient.extensions.search;

/**
 * What to search, and how.
 */
public class FindTextOptions {
    /**
     * While this stays empty, StyledTextFindImpl finds nothing and FinderManager.isReady() is
     * false.
     */
    private String searchString = "";
    private boolean caseSensitive;
    private boolean regexSearch;
    private boolean reverseSearch;
    /**
     * Wrapping is the one option that is on by default; the other flags start false.
     */
    private boolean wrapAround = true;

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public boolean isRegexSearch() {
        return regexSearch;
    }

    public void setRegexSearch(boolean regexSearch) {
        this.regexSearch = regexSearch;
    }

    public boolean isReverseSearch() {
        return reverseSearch;
    }

    public void setReverseSearch(boolean reverseSearch) {
        this.reverseSearch = reverseSearch;
    }

    public boolean isWrapAround() {
        return wrapAround;
    }

    public void setWrapAround(boolean wrapAround) {
        this.wrapAround = wrapAround;
    }
}
