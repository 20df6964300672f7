package com.callerio.jeb.rcpclient.extensions.search;

/**
 * A match in a text: its begin and end offsets.
 */
public class SimpleTextFindResults implements IFindTextResult {
    /** nothing (more) found */
    public static final SimpleTextFindResults EOS = new SimpleTextFindResults(-1, -1, false);

    private int begin;
    private int end;
    private boolean wrappedAround;

    /**
     * @param wrappedAround true if the search went past the end (or start) of the text
     */
    public SimpleTextFindResults(int begin, int end, boolean wrappedAround) {
        this.begin = begin;
        this.end = end;
        this.wrappedAround = wrappedAround;
    }

    @Override
    public boolean isEndOfSearch() {
        return begin < 0;
    }

    public int getBegin() {
        return begin;
    }

    public int getEnd() {
        return end;
    }

    public boolean isWrappedAround() {
        return wrappedAround;
    }
}
