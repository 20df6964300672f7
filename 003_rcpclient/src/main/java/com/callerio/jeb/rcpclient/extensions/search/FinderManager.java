/*
 * Drives one IFinder. search() stores the options, calls findText(), then either clears the
 * finder's shown result and beeps, or hands the result back to the finder to show it. The last
 * result is kept so that isEndOfSearch() can report on it later.
 */
package com.callerio.jeb.rcpclient.extensions.search;

import com.callerio.jeb.rcpclient.RcpClientContext;

/**
 * Runs the searches of a finder and shows their results; a search that finds nothing (more)
 * beeps.
 *
 * @param <T> type of the finder's results
 */
public class FinderManager<T extends IFindTextResult> {
    private IFinder<T> finder;
    private RcpClientContext context;
    private T lastResult;

    public FinderManager(IFinder<T> finder, RcpClientContext context) {
        this.finder = finder;
        this.context = context;
    }

    public IFinder<T> getFinder() {
        return finder;
    }

    /**
     * @param options the options, or null to search again with the last ones
     */
    public T search(FindTextOptions options) {
        // Storing the options first lets a later search(null) and isReady() see them.
        if(options != null) {
            finder.setFindTextOptions(options);
        }
        // findText() gets the options as given, null included, and falls back to its stored ones.
        // The result must not be null.
        T r = finder.findText(options);
        lastResult = r;
        // Nothing found clears the finder's shown result rather than leaving an earlier match
        // selected.
        if(r.isEndOfSearch()) {
            finder.clearFindResult();
            context.getActiveShell().getDisplay().beep();
        }
        else {
            finder.processFindResult(r);
        }
        return r;
    }

    /**
     * @return true if there is a string to search again
     */
    public boolean isReady() {
        // Passing false reads the stored options without moving the search start; a finder with no
        // options creates default ones, whose search string is empty.
        return !finder.getFindTextOptions(false).getSearchString().isEmpty();
    }

    /**
     * @return true if no search was done yet, or the last one found nothing
     */
    public boolean isEndOfSearch() {
        return lastResult == null || lastResult.isEndOfSearch();
    }
}
