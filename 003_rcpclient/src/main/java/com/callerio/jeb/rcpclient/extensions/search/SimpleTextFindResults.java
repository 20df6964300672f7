/*
 * Holds one text match as offsets; the shared EOS instance stands for no match.
 */
package com.callerio.jeb.rcpclient.extensions.search;

/**
 * A match in a text: its begin and end offsets.
 */
public class SimpleTextFindResults implements IFindTextResult {
    /** nothing (more) found */
    public static final SimpleTextFindResults EOS = new SimpleTextFindResults(-1, -1);

    private int begin;
    private int end;
    public SimpleTextFindResults(int begin, int end) {
        this.begin = begin;
        this.end = end;
    }

    @Override
    public boolean isEndOfSearch() {
        // Any negative begin counts as end of search, not only EOS itself.
        return begin < 0;
    }

    public int getBegin() {
        return begin;
    }

    public int getEnd() {
        return end;
    }
}
