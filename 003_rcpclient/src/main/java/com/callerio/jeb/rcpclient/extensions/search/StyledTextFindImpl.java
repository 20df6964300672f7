/*
 * Searches the text of a StyledText widget. findText() compiles the options into a java.util.regex
 * pattern and scans the whole text from the current selection. It uses next() or last() for a pass
 * after the selection and, when wrapping, a second pass over the rest. processFindResult() selects
 * the match, so the next search starts from it.
 */
package com.callerio.jeb.rcpclient.extensions.search;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;

/**
 * Finder in a styled text: a search starts after the selection (before it, when reverse) and a
 * match is selected.
 */
public class StyledTextFindImpl implements IFinder<SimpleTextFindResults> {
    private StyledText w;
    /**
     * Set by setFindTextOptions() or created by getFindTextOptions(); findText(null) searches with
     * these.
     */
    private FindTextOptions lastFindOptions;

    public StyledTextFindImpl(StyledText w) {
        this.w = w;
    }

    @Override
    public boolean supportCaseInsensitive() {
        return true;
    }

    @Override
    public boolean supportRegex() {
        return true;
    }

    @Override
    public boolean supportReverseSearch() {
        return true;
    }

    @Override
    public boolean supportWrapAround() {
        return true;
    }

    @Override
    public void setFindTextOptions(FindTextOptions options) {
        lastFindOptions = options;
    }

    /**
     * A search always starts from the current selection, so update has no effect here.
     */
    @Override
    public FindTextOptions getFindTextOptions(boolean update) {
        if(lastFindOptions == null) {
            lastFindOptions = new FindTextOptions();
        }
        return lastFindOptions;
    }

    @Override
    public SimpleTextFindResults findText(FindTextOptions options) {
        if(options == null) {
            options = lastFindOptions;
        }
        // No options or an empty string gives EOS and leaves the selection untouched.
        if(options == null || options.getSearchString().isEmpty()) {
            return SimpleTextFindResults.EOS;
        }
        Pattern p;
        try {
            // A literal search is quoted so that characters such as . or * match themselves;
            // UNICODE_CASE makes case-insensitive matching cover non-ASCII letters as well.
            p = Pattern.compile(options.isRegexSearch() ? options.getSearchString() : Pattern.quote(options.getSearchString()),
                    options.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }
        catch(PatternSyntaxException e) {
            // A malformed regular expression is reported the same way as finding nothing.
            return SimpleTextFindResults.EOS;
        }
        Matcher m = p.matcher(w.getText());
        int len = w.getCharCount();
        // sel.x is the selection start and sel.y its end.
        Point sel = w.getSelection();
        int[] r;
        if(options.isReverseSearch()) {
            // For text "abcabc" with selection (3, 6), a reverse search for "abc" finds the last
            // match starting in [0, 3), which begins at 0. If there is none, the wrap takes the
            // last match from the selection start on.
            r = last(m, 0, sel.x);
            if(r == null && options.isWrapAround()) {
                r = last(m, sel.x, len + 1);
            }
        }
        else {
            // A forward search looks from the selection end; with the same selection, [6, 7) has
            // no match, so the wrap searches [0, 6) and finds 0.
            r = next(m, sel.y, len + 1);
            if(r == null && options.isWrapAround()) {
                r = next(m, 0, sel.y);
            }
        }
        return r == null ? SimpleTextFindResults.EOS : new SimpleTextFindResults(r[0], r[1]);
    }

    /**
     * @return the first non-empty match starting in [from, to), or null
     */
    private static int[] next(Matcher m, int from, int to) {
        // Checking from <= regionEnd() first keeps find(from) from throwing when from is past the
        // text. An empty match, which a regex such as a* can give, is skipped by retrying one
        // character past its start.
        while(from < to && from <= m.regionEnd() && m.find(from) && m.start() < to) {
            if(m.end() > m.start()) {
                return new int[]{m.start(), m.end()};
            }
            from = m.start() + 1;
        }
        return null;
    }

    /**
     * @return the last non-empty match starting in [from, to), or null
     */
    private static int[] last(Matcher m, int from, int to) {
        int[] r = null;
        int[] x;
        // Each pass restarts one character past the previous match start, so overlapping matches
        // count; in "aaa", "aa" gives 1 as the last start.
        while((x = next(m, from, to)) != null) {
            r = x;
            from = x[0] + 1;
        }
        return r;
    }

    @Override
    public void processFindResult(SimpleTextFindResults r) {
        if(r.isEndOfSearch()) {
            return;
        }
        w.setSelection(r.getBegin(), r.getEnd());
    }

    @Override
    public void clearFindResult() {
        // Collapses the selection to the caret, so no match stays highlighted.
        w.setSelection(w.getCaretOffset());
    }
}
