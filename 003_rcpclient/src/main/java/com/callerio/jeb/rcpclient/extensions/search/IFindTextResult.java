package com.callerio.jeb.rcpclient.extensions.search;

/**
 * Result of a search by an {@link IFinder}.
 */
public interface IFindTextResult {
    /**
     * @return true if nothing (more) was found
     */
    boolean isEndOfSearch();
}
