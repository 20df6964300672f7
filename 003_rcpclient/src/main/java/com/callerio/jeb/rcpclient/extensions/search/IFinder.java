/*
 * Searches a viewer and shows its matches. A caller sets or reads the options, asks for a result,
 * then passes that result to processFindResult() to show it, or calls clearFindResult() when
 * nothing was found.
 */
package com.callerio.jeb.rcpclient.extensions.search;

/**
 * Searches text in a viewer, and shows what it found.
 *
 * @param <T> type of the results
 */
public interface IFinder<T extends IFindTextResult> {
    /**
     * These flags tell which FindTextOptions settings the finder honors.
     */
    boolean supportCaseInsensitive();

    boolean supportRegex();

    boolean supportReverseSearch();

    boolean supportWrapAround();

    void setFindTextOptions(FindTextOptions options);

    /**
     * @param update true to take the current position of the viewer as the start of the next search
     * @return the last options, created if there were none
     */
    FindTextOptions getFindTextOptions(boolean update);

    /**
     * @param options the options, or null to search with the last ones
     */
    T findText(FindTextOptions options);

    void processFindResult(T r);

    void clearFindResult();
}
