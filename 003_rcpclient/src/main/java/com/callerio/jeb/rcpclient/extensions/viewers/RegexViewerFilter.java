/*
 * Decides which tree elements stay visible under a pattern by searching each element and its
 * descendants, caching every outcome in shared sets for matches, children matches, parent matches,
 * unmatches and cycles. select runs a depth- and time-limited search on the calling thread;
 * branches it cannot finish become FilteredGroups that one background thread resolves level by
 * level in resolveMaxDepth, which then asks the UI thread to refresh or expand the paths it found.
 * filter resets all caches when the pattern or root changes and replaces a lone surviving
 * ArrayGroup with per-child FilteredArrayGroup wrappers, and convertToFiltered and
 * convertFromFiltered translate tree paths between the two forms. resetCache must stop the
 * background thread before it clears the shared state.
 */
package com.callerio.jeb.rcpclient.extensions.viewers;

import com.callerio.jeb.rcpclient.extensions.UIExecutor;
import com.callerio.jeb.rcpclient.extensions.UIRunnable;
import com.callerio.jeb.rcpclient.extensions.filter.AbstractFilteredFilter;
import com.callerio.jeb.rcpclient.extensions.viewers.arraygroup.ArrayGroup;
import com.callerio.jeb.rcpclient.extensions.viewers.arraygroup.IArrayGroup;
import com.callerio.jeb.util.collect.IdentityHashSet;
import com.callerio.jeb.util.concurrent.ThreadUtil;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.TreeItem;

public class RegexViewerFilter extends AbstractFilteredFilter {

    private static final ILogger logger = GlobalLog.getLogger(RegexViewerFilter.class);

    /* The filter search is a depth-limited search. Elements that reach the max depth are grouped (FilteredGroup) and
     * resolved later, one depth level at a time, by a background thread. */

    private static enum SearchResult {
        /**
         * Outcomes of one search step: the element matched, a descendant matched, an ancestor
         * matched, nothing matched, the search stopped before deciding, or the element repeats one
         * of its ancestors.
         */
        CHILDREN_MATCH, ELEMENT_MATCH, PARENT_MATCH, NO_MATCH, MAX_DEPTH_REACHED, CIRCULAR;

        /**
         * Only the three match kinds count; MAX_DEPTH_REACHED and CIRCULAR are not matches,
         * although select(Viewer, ...) still keeps such elements visible.
         */
        private boolean isMatch() {
            return this == CHILDREN_MATCH || this == ELEMENT_MATCH || this == PARENT_MATCH;
        }
    }

    /* Algo: limit resources by cutting with constant time slicing */

    /* The limit time for filter to search in elements with depth = maxDepth */
    private static final int FILTER_TIME_LIMIT_PER_ROOT_NODE = 1000;
    /* The limit of tree paths allowed to be expanded by a background search */
    private static final int TP_LIMIT = 200;

    /*
     * Class to help filter create filterModel for some nodes (ArrayGroup)
     */
    static class FilteredArrayGroup extends ArrayGroup {
        /**
         * The real group this wrapper replaces in the viewer; convertFromFiltered turns the
         * wrapper back into this group.
         */
        private IArrayGroup source;

        /**
         * Keeps the source group's first element index.
         */
        public FilteredArrayGroup(IArrayGroup res, Object parent) {
            super(res.getFirstElementIndex(), parent);
            this.source = res;
        }

        /**
         * Used by filter with an explicit index that counts 0, 1, 2, ... over the surviving
         * children, one wrapper per child.
         */
        public FilteredArrayGroup(IArrayGroup res, Object parent, int firstIndex) {
            super(firstIndex, parent);
            this.source = res;
        }

        public IArrayGroup getSource() {
            return source;
        }
    }

    /**
     * Each FilteredArrayGroup segment expands into two segments, its source group and its first
     * element, which for wrappers built by filter is the single child added to it. Example: [root,
     * W] with W wrapping child c of group G becomes [root, G, c]; other segments are copied
     * unchanged.
     */
    static TreePath convertFromFiltered(TreePath tp) {
        List<Object> tpAsList = new ArrayList<>();
        List<Object> resAsList = new ArrayList<>();
        for(int i = 0; i < tp.getSegmentCount(); ++i) {
            tpAsList.add(tp.getSegment(i));
        }

        for(int i = 0; i < tpAsList.size(); ++i) {
            if(tpAsList.get(i) instanceof FilteredArrayGroup) {
                FilteredArrayGroup src = (FilteredArrayGroup)tpAsList.get(i);
                resAsList.add(src.getSource());
                resAsList.add(src.getFirstElement());
            }
            else {
                resAsList.add(tpAsList.get(i));
            }
        }

        return new TreePath(resAsList.toArray());
    }

    /**
     * Inverse of convertFromFiltered: segment i is replaced by the wrapper that filter registered
     * for the pair (segment i, segment i + 1). Example: [root, G, c] becomes [root, W] when W is
     * single, because the skipped c is already represented by W.
     */
    TreePath convertToFiltered(TreePath tp) {
        List<Object> tpAsList = new ArrayList<>();
        List<Object> resAsList = new ArrayList<>();
        for(int i = 0; i < tp.getSegmentCount(); ++i) {
            tpAsList.add(tp.getSegment(i));
        }

        for(int i = 0; i < tpAsList.size(); ++i) {
            // Only ArrayGroups that filter has wrapped children of have an entry here; any other
            // segment yields null.
            Map<Object, FilteredArrayGroup> fagMap = filteredArrayGroup.get(tpAsList.get(i));
            FilteredArrayGroup fag = null;
            // The segment is copied as-is when it has no wrappers, is the last segment, or the
            // next segment has no wrapper of its own.
            if(fagMap == null || i + 1 >= tpAsList.size() || (fag = fagMap.get(tpAsList.get(i + 1))) == null) {
                resAsList.add(tpAsList.get(i));
            }
            else {
                resAsList.add(fag);
                if(fag.isSingle())
                    ++i;
            }
        }

        return new TreePath(resAsList.toArray());
    }

    /*
     * Class to group FilteredElements under their common parent element
     */
    private class FilteredGroup {
        private FilteredElement element;
        private List<FilteredElement> filteredElements;

        public FilteredGroup(FilteredElement element, List<FilteredElement> filteredElements) {
            this.element = element;
            this.filteredElements = filteredElements;
        }

        @Override
        public String toString() {
            return "FilteredGroup [FGElement=" + element + ", filteredElements=\n" + Strings.join("\n", filteredElements) + "]";
        }
    }

    /**
     * One search position: the element, its ancestor chain with the viewer's parent argument first
     * and the nearest ancestor last, and the depth value that MaxDepth compares against the limit.
     */
    private class FilteredElement {
        private Object element;
        private List<Object> parents;
        private int depth;

        public FilteredElement(Object element, List<Object> parents, int depth) {
            this.element = element;
            // The chain is copied because callers reuse and shrink their lists: selectChildren
            // shares one list among all siblings and propagateResultToParents removes entries.
            this.parents = new ArrayList<>(parents);
            this.depth = depth;
        }

        /**
         * Drops the first ancestor (the viewer's parent, normally root), so the remaining
         * ancestors plus the element form the TreePath that resolveMaxDepth expands; parents must
         * hold at least one entry.
         */
        public List<Object> exportParents() {
            List<Object> newparents = new ArrayList<>(parents);
            newparents.remove(0);
            return newparents;
        }

        @Override
        public String toString() {
            return "FilteredElement [element=" + element + ", parents=" + Strings.joinList(parents) + ", depth=" + depth + "]";
        }
    }

    // The background search and the UI thread both read and add to these sets.
    private Set<Object> parentMatches = Collections.synchronizedSet(new HashSet<>());
    /**
     * Cached outcomes are stored under the extension's key when it gives one, otherwise under the
     * element itself; this holds for matches, childrenMatches, unmatches and pending.
     */
    private Set<Object> matches = Collections.synchronizedSet(new HashSet<>());
    private Set<Object> childrenMatches = Collections.synchronizedSet(new HashSet<>());
    private Set<Object> unmatches = Collections.synchronizedSet(new HashSet<>());
    /**
     * Compared by identity, not equals, and filled by select, selectChildren and cycle detection.
     */
    private Set<Object> circular = Collections.synchronizedSet(new IdentityHashSet());
    /**
     * Top-level elements whose deferred groups are queued for the background thread; select skips
     * the full search for them. The list's monitor also serves as the lock for maxDepthSearch.
     */
    private List<Object> pending = new ArrayList<>();
    /**
     * For each real ArrayGroup that filter wrapped, maps each surviving child to its wrapper; both
     * levels have weak keys, so entries for groups the viewer drops can disappear.
     */
    private Map<ArrayGroup, Map<Object, FilteredArrayGroup>> filteredArrayGroup = new WeakHashMap<>();
    /**
     * The parent that filter last reset for; only searches whose first ancestor is this object
     * descend into children.
     */
    private Object root = null;
    private FilteredTreeViewer treeViewer;
    private DisposeListener disposeListener = null;
    /**
     * Groups the background thread processes at the current level, plus the next-level groups that
     * select reports; both lists are guarded by the maxDepths monitor.
     */
    private List<FilteredGroup> maxDepths = new ArrayList<>();
    private List<FilteredGroup> maxDepthsPlusOne = new ArrayList<>();
    private FilteredGroup currentGroup = null;

    /**
     * The background search thread; read and written under the pending monitor, and reset to null
     * when the thread ends.
     */
    private Thread maxDepthSearch;
    private IFilteredTreeViewerExtension extension;
    /**
     * Volatile so that the search loops on the background thread see a kill request set by
     * resetCache on another thread.
     */
    private volatile boolean maxDepthSearchKill = false;

    /**
     * The dispose listener clears every cache and stops the background search when the tree
     * control goes away, then unregisters itself.
     */
    public RegexViewerFilter(TreeViewer viewer, FilteredTreeViewer treeViewer) {
        super(viewer);
        this.treeViewer = treeViewer;
        disposeListener = new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                resetCache();
                getViewer().getControl().removeDisposeListener(disposeListener);
            }
        };
        getViewer().getControl().addDisposeListener(disposeListener);
    }

    @Override
    public TreeViewer getViewer() {
        return (TreeViewer)super.getViewer();
    }

    /**
     * Creates the inner child-to-wrapper map on first use, so callers never see null.
     */
    private Map<Object, FilteredArrayGroup> getFilteredArrayGroup(ArrayGroup ag) {
        Map<Object, FilteredArrayGroup> filtered = filteredArrayGroup.get(ag);
        if(filtered == null) {
            filtered = new WeakHashMap<>();
            filteredArrayGroup.put(ag, filtered);
        }
        return filtered;
    }

    @Override
    public Object[] filter(Viewer viewer, Object parent, Object[] elements) {
        // Uses the same monitor as the synchronized resetCache, so a reset and a root change
        // cannot interleave.
        synchronized(this) {
            // Caches are rebuilt when the pattern changed, when filtering is off, when no root is
            // recorded yet, or when the recorded root is filtered again with no elements; the new
            // root becomes the parent of this call.
            if(patternChanged || !isFiltered() || isFiltered() && root == null || isFiltered() && root != null && root == parent && (elements == null || elements.length == 0)) {
                resetCache();
                patternChanged = false;
                root = parent;
                if(this.extension != null)
                    this.extension.onPatternChanged();
            }
        }
        Object[] res = super.filter(viewer, parent, elements);
        // When exactly one element survives and it is an ArrayGroup, its children are filtered
        // through this same method and each survivor is shown through its own wrapper instead of
        // the group. Example: group G with surviving children a and b yields two wrappers with
        // first indices 0 and 1.
        if(isFiltered() && res.length == 1) {
            final int i = 0;
            if(res[i] instanceof ArrayGroup) {
                // Recursive call with the group as parent, so a lone nested group inside it is
                // flattened the same way.
                Object[] children = filter(viewer, res[i], getChildren(res[i]));
                if(children.length == 1) {
                    FilteredArrayGroup virtualAG = new FilteredArrayGroup((ArrayGroup)res[i], parent);
                    virtualAG.add(children[0]);
                    // Registering the wrapper lets convertToFiltered map the path [.., G, child]
                    // back to it.
                    getFilteredArrayGroup((ArrayGroup)res[i]).put(children[0], virtualAG);
                    return new Object[] {virtualAG};
                }
                else {
                    List<FilteredArrayGroup> virtualAGs = new ArrayList<>();
                    int firstIndex = 0;
                    for(Object child: children) {
                        FilteredArrayGroup virtualAG = new FilteredArrayGroup((ArrayGroup)res[i], parent, firstIndex++);
                        virtualAG.add(child);
                        getFilteredArrayGroup((ArrayGroup)res[i]).put(child, virtualAG);
                        virtualAGs.add(virtualAG);
                    }
                    return virtualAGs.toArray();
                }
            }
        }
        return res;
    }

    /**
     * The thread is read under the pending monitor but interrupted outside it.
     */
    private void interruptMaxDepthSearch() {
        Thread t = null;
        synchronized(pending) {
            t = maxDepthSearch;
        }
        if(t != null && t.isAlive())
            t.interrupt();
    }

    /**
     * Returns null both when no thread was started and when the started thread has already ended.
     */
    private Thread getMaxDepthSearch() {
        synchronized(pending) {
            if(maxDepthSearch == null || !maxDepthSearch.isAlive())
                return null;
            return maxDepthSearch;
        }
    }

    /**
     * Stops the background search and then empties every cache, the root, the queues and the
     * wrapper maps.
     */
    synchronized void resetCache() {
        if(maxDepthSearch != null) {
            // The flag makes selectFilteredGroup, selectChildren, propagateResultToParents and the
            // resolveMaxDepth loop return early; the interrupt also wakes the thread if it is
            // blocked.
            maxDepthSearchKill = true;
            interruptMaxDepthSearch();
            int i = 0;
            try {
                while(true) {
                    Thread t = getMaxDepthSearch();
                    if(t == null) {
                        // Cleared once the thread is gone so that the next background search is
                        // not killed at its start.
                        maxDepthSearchKill = false;
                        break;
                    }
                    /* Bounded wait for the search thread to stop */
                    t.join(1000);
                    ++i;
                    // Gives up after about eleven one-second joins. The caches and root are cleared
                    // all the same, and the thread clears maxDepthSearchKill itself when it ends.
                    if(i > 10)
                        break;
                }
            }
            catch(InterruptedException e) {
                /* We accept to continue */
            }
            // Dropping the reference lets select start a fresh thread on its next deferred group.
            maxDepthSearch = null;
        }
        root = null;
        matches.clear();
        parentMatches.clear();
        childrenMatches.clear();
        unmatches.clear();
        circular.clear();
        pending.clear();
        filteredArrayGroup.clear();
        synchronized(maxDepths) {
            maxDepths.clear();
            maxDepthsPlusOne.clear();
        }
        currentGroup = null;
    }

    public boolean select(Viewer viewer, Object parentElement, Object element) {
        // With no active pattern every element stays visible and no search runs.
        if(!isFiltered()) {
            return true;
        }

        /* Search the elements to group and filter */

        List<Object> parents = new ArrayList<>();
        parents.add(parentElement);
        // The search starts at depth 0 with the viewer's parent as the only ancestor.
        FilteredElement f = new FilteredElement(element, parents, 0);
        List<FilteredGroup> unanalyzedGroups = new ArrayList<>();
        List<FilteredGroup> unanalyzedDepthGroups = new ArrayList<>();

        Boolean res = null;
        // A pending element already has groups queued for the background thread, so only the cheap
        // check at the end of this method runs for it.
        if(!isPending(element)) {
            res = selectAll(f, unanalyzedGroups, unanalyzedDepthGroups);
        }

        // selectAll leaves groups here only when its time budget ran out; only top-level elements
        // hand them to the background thread and become pending.
        if(!unanalyzedGroups.isEmpty() && parentElement == root) {
            synchronized(maxDepths) {
                maxDepths.addAll(unanalyzedGroups);
                maxDepthsPlusOne.addAll(unanalyzedDepthGroups);
                addPending(element);
            }
        }

        synchronized(pending) {
            // At most one background thread runs at a time; later selects only append to maxDepths
            // while it is alive.
            if(maxDepthSearch == null && !unanalyzedGroups.isEmpty()) {
                maxDepthSearch = ThreadUtil.create(new Runnable() {

                    @Override
                    public void run() {
                        resolveMaxDepth();
                    }
                });
                maxDepthSearch.setName("Regex Filter");
                maxDepthSearch.start();
            }
        }

        // A non-null result means selectAll decided the element outright.
        if(res != null)
            return res;

        // Undecided elements are checked once more against the caches with maxDepth 0 and a
        // discarded unanalyzed list; any result other than NO_MATCH, including MAX_DEPTH_REACHED,
        // keeps the element visible until the background search decides it.
        return select(f, 0, new ArrayList<FilteredElement>(), null) != SearchResult.NO_MATCH;
    }

    /**
     * Returns true or false when the element is decided, or null when it is still undecided after
     * the time budget; groups left unsearched stay in unanalyzedGroups and unanalyzedDepthGroups
     * for the caller.
     */
    private Boolean selectAll(FilteredElement f, List<FilteredGroup> unanalyzedGroups, List<FilteredGroup> unanalyzedDepthGroups) {
        long time0 = System.currentTimeMillis();
        List<FilteredElement> unanalyzed = new ArrayList<>();

        // The first pass searches one depth level past the element; children that hit the limit
        // are collected in unanalyzed.
        SearchResult res0 = select(f, f.depth + 1, unanalyzed, null);
        if(res0 == SearchResult.NO_MATCH || res0 == SearchResult.CIRCULAR) {
            return false;
        }

        if(res0.isMatch())
            return true;

        if(!unanalyzed.isEmpty())
            unanalyzedGroups.add(new FilteredGroup(f, unanalyzed));

        // The budget counts from the first pass, and the check runs before each group, so a single
        // slow group can run past it. Example: if the first pass took 900 ms, groups are taken
        // only while less than 100 ms more has passed.
        while(!unanalyzedGroups.isEmpty() && (System.currentTimeMillis() - time0) <= FILTER_TIME_LIMIT_PER_ROOT_NODE) {
            FilteredGroup g = unanalyzedGroups.remove(0);
            selectFilteredGroup(g, unanalyzedDepthGroups);

            // When the current level is used up, the groups found one level deeper become the new
            // queue, so the search proceeds breadth-first by level.
            if(unanalyzedGroups.isEmpty()) {
                unanalyzedGroups.addAll(unanalyzedDepthGroups);
                unanalyzedDepthGroups.clear();
            }
        }
        // Undecided, either because the budget ran out or because every group was searched without
        // deciding this element; select then falls back to the cached check.
        return null;
    }

    /**
     * Searches each deferred element one level past its own depth and records its outcome, along
     * with matched descendants and at most one NO_MATCH found inside selectChildren; deeper
     * deferrals become new groups in unanalyzedDepthGroups.
     */
    private Map<FilteredElement, SearchResult> selectFilteredGroup(FilteredGroup g, List<FilteredGroup> unanalyzedDepthGroups) {
        boolean refreshParents = true;
        boolean match = false;
        Map<FilteredElement, SearchResult> result = new HashMap<>();
        for(FilteredElement f: g.filteredElements) {
            // On a kill request the partial result is returned and ancestors are not updated.
            if(this.maxDepthSearchKill) {
                return result;
            }
            List<FilteredElement> unanalyzedDepth = new ArrayList<>();
            SearchResult res = select(f, f.depth + 1, unanalyzedDepth, result);
            result.put(f, res);

            if(res == SearchResult.MAX_DEPTH_REACHED) {
                refreshParents = false;
            }

            if(res == SearchResult.ELEMENT_MATCH || res == SearchResult.CHILDREN_MATCH) {
                match = true;
            }

            if(!unanalyzedDepth.isEmpty()) {
                FilteredGroup fg = new FilteredGroup(f, unanalyzedDepth);
                unanalyzedDepthGroups.add(fg);
            }
        }

        // Ancestors are revisited when every element was decided or when any of them matched;
        // groups are only built from non-empty lists, so the first element always exists, and its
        // ancestors are copied because propagation removes them.
        if(refreshParents || match) {
            propagateResultToParents(match, new ArrayList<>(g.filteredElements.get(0).parents));
        }
        return result;
    }

    /**
     * Checks run in a fixed order: the extension's ignore rule, cached element, children and
     * parent matches, the nearest ancestor's match, the cached unmatch, a fresh pattern test,
     * cycles, searches not rooted at root, the depth limit, and finally the children.
     */
    public SearchResult select(FilteredElement f, int maxDepth, List<FilteredElement> unanalyzed, Map<FilteredElement, SearchResult> childrenResults) {
        if(this.extension != null && this.extension.shouldIgnore(f.parents, f.element))
            return SearchResult.NO_MATCH;

        if(isMatch(f.element))
            return SearchResult.ELEMENT_MATCH;

        // In a background pass (childrenResults given), a cached children match is still walked
        // once, guarded by containsKey, so that its matching descendants are recorded as paths to
        // expand.
        if(isChildrenMatch(f.element)) {
            if(childrenResults != null && !treeViewer.getMaxDepth().isMaxDepthReached(f.depth, maxDepth) && !childrenResults.containsKey(f)) {
                childrenResults.put(f, SearchResult.CHILDREN_MATCH);
                selectChildren(f, maxDepth, new ArrayList<FilteredElement>(), childrenResults);
            }
            return SearchResult.CHILDREN_MATCH;
        }

        if(isParentMatches(f.element))
            return SearchResult.PARENT_MATCH;

        /* Is parent is matching, current element will also be matching */
        if(isMatchOrParentMatch(f.parents.get(f.parents.size() - 1))) {
            if(!(f.element instanceof String)) {
                parentMatches.add(f.element);
            }
            return SearchResult.PARENT_MATCH;
        }

        if(isUnmatch(f.element))
            return SearchResult.NO_MATCH;

        boolean elementMatch;
        if(extension != null) {
            // The extension may decide: false caches an unmatch, true counts as a match, null
            // falls back to the inherited isElementMatch.
            Boolean extensionMatch = extension.isElementMatch(f.parents, f.element, this);
            if(extensionMatch != null) {
                if(!extensionMatch) {
                    addUnmatch(f.element);
                    return SearchResult.NO_MATCH;
                }
                elementMatch = true;
            }
            else {
                elementMatch = isElementMatch(f.element);
            }
        }
        else {
            elementMatch = isElementMatch(f.element);
        }
        if(elementMatch) {
            addMatch(f.element);
            return SearchResult.ELEMENT_MATCH;
        }

        if(circular.contains(f.element))
            return SearchResult.CIRCULAR;

        // Cycles are checked only for searches rooted at root, by looking for the element among
        // all its ancestors, from the nearest up.
        if(this.root == f.parents.get(0) && selfReferenceExists(f.parents, f.element, f.parents.size() - 1)) {
            circular.add(f.element);
            return SearchResult.CIRCULAR;
        }

        // For a search not rooted at root, for example when the viewer filters the children of an
        // expanded node, the search does not descend: leaves are NO_MATCH and anything else stays
        // undecided.
        if(this.root != f.parents.get(0)) {
            /* We go toward max depth already reached! */
            if(!hasChildren(f.element)) {
                return SearchResult.NO_MATCH;
            }
            return SearchResult.MAX_DEPTH_REACHED;
        }

        /* Past the max depth, the element is deferred to a later search pass */
        if(treeViewer.getMaxDepth().isMaxDepthReached(f.depth, maxDepth) && hasChildren(f.element) && !(f.element instanceof IArrayGroup)) {
            /* We are not using array group in find request! */
            saveMaxDepth(f, unanalyzed);
            // IArrayGroup elements are never deferred, so the search always descends into them
            // whatever the depth.
            return SearchResult.MAX_DEPTH_REACHED;
        }

        return selectChildren(f, maxDepth, unanalyzed, childrenResults);
    }

    /**
     * Folds the children's outcomes with the precedence CHILDREN_MATCH over MAX_DEPTH_REACHED over
     * CIRCULAR over NO_MATCH. Example: children giving NO_MATCH, CIRCULAR and MAX_DEPTH_REACHED
     * fold to MAX_DEPTH_REACHED; one more child with ELEMENT_MATCH turns it into CHILDREN_MATCH.
     */
    private SearchResult selectChildren(FilteredElement f, int maxDepth, List<FilteredElement> unanalyzed, Map<FilteredElement, SearchResult> childrenResults) {
        if(hasChildren(f.element)) {
            Object[] children = getChildren(f.element);
            // A null child array yields NO_MATCH without caching anything.
            if(children == null)
                return SearchResult.NO_MATCH;

            SearchResult childrenMatch = SearchResult.NO_MATCH;
            // One ancestor list is shared by all children; each FilteredElement copies it.
            List<Object> newParents = new ArrayList<>(f.parents);
            newParents.add(f.element);
            for(Object child: children) {
                // A kill request returns an undecided result so that nothing is cached as an
                // unmatch.
                if(this.maxDepthSearchKill) {
                    return SearchResult.MAX_DEPTH_REACHED;
                }
                FilteredElement fChild = new FilteredElement(child, newParents, FilteredTreeViewer.MaxDepth.incrementDepth(f.depth, f.element));
                SearchResult childMatch = select(fChild, maxDepth, unanalyzed, childrenResults);
                switch(childMatch) {
                case NO_MATCH:
                    // A NO_MATCH entry is added only while the map holds none; resolveMaxDepth
                    // needs just one to schedule a refresh.
                    if(childrenResults != null && !childrenResults.containsValue(SearchResult.NO_MATCH)) {
                        childrenResults.put(fChild, childMatch);
                    }
                    break;
                case CIRCULAR:
                    switch(childrenMatch) {
                    case NO_MATCH:
                    case CIRCULAR:
                        childrenMatch = childMatch;
                        break;
                    default:
                        break;
                    }
                    break;
                case MAX_DEPTH_REACHED:
                    switch(childrenMatch) {
                    case NO_MATCH:
                    case CIRCULAR:
                    case MAX_DEPTH_REACHED:
                        childrenMatch = childMatch;
                        break;
                    case ELEMENT_MATCH:
                        logger.catchingSilent(new RuntimeException("Found element match with children match"));
                        break;
                    case PARENT_MATCH:
                        logger.catchingSilent(new RuntimeException("Inner problem with filter"));
                        break;
                    default:
                        break;
                    }
                    break;
                case CHILDREN_MATCH:
                    childrenMatch = SearchResult.CHILDREN_MATCH;
                    // A child already cached as a children match is walked once in a background
                    // pass, guarded by containsKey, so that its matching descendants are recorded
                    // for expansion.
                    if(childrenResults != null && !treeViewer.getMaxDepth().isMaxDepthReached(f.depth, maxDepth) && !childrenResults.containsKey(fChild)) {
                        childrenResults.put(fChild, childMatch);
                        selectChildren(fChild, maxDepth, new ArrayList<FilteredElement>(), childrenResults);
                    }
                    break;
                case ELEMENT_MATCH:
                    childrenMatch = SearchResult.CHILDREN_MATCH;
                    if(childrenResults != null) {
                        childrenResults.put(fChild, childMatch);
                    }
                    break;
                case PARENT_MATCH:
                    // A child's cached parent match is only logged and leaves the fold unchanged.
                    logger.catchingSilent(new RuntimeException("Inner problem with filter"));
                    break;
                default:
                    break;
                }
            }

            // The folded outcome is cached for the element; MAX_DEPTH_REACHED is not cached, so
            // the element is searched again on later calls.
            switch(childrenMatch) {
            case ELEMENT_MATCH:
                logger.catchingSilent(new RuntimeException("Found element match with children match"));
                break;
            case CHILDREN_MATCH:
                addChildrenMatch(f.element);
                break;
            case NO_MATCH:
                addUnmatch(f.element);
                break;
            case CIRCULAR:
                circular.add(f.element);
                break;
            default:
                break;
            }
            return childrenMatch;
        }
        return SearchResult.NO_MATCH;
    }

    /**
     * Scans ancestors from index down to 0 and uses either the extension's equality or equals.
     * Example: ancestors [root, A, B] and an element equal to A give true; a negative index, a
     * null list or an empty list give false.
     */
    boolean selfReferenceExists(List<Object> parents, Object element, int index) {
        if(index < 0 || parents == null || parents.isEmpty()) {
            return false;
        }
        for(int i = index; i >= 0; --i) {
            Object current = parents.get(i);
            if(this.extension != null && this.extension.equals(current, element)) {
                return true;
            }
            if(current.equals(element)) {
                return true;
            }
        }
        return false;
    }

    public boolean isUnmatch(Object element) {
        Object key = null;
        if(this.extension != null)
            key = this.extension.getKey(element);
        return unmatches.contains(key != null ? key : element);
    }

    /**
     * A contradiction with a cached match is only logged; the key is still added, so both sets can
     * hold it.
     */
    public void addUnmatch(Object element) {
        Object key = null;
        if(this.extension != null)
            key = this.extension.getKey(element);
        key = key == null ? element : key;

        if(matches.contains(key) || childrenMatches.contains(key))
            logger.i("Match and unmatch %s", element);

        unmatches.add(key);
    }

    /**
     * Parent matches are looked up by the element itself, not by the extension's key.
     */
    public boolean isMatchOrParentMatch(Object element) {
        return isMatch(element) || parentMatches.contains(element);
    }

    public boolean isMatch(Object element) {
        Object key = null;
        if(this.extension != null)
            key = this.extension.getKey(element);
        return matches.contains(key != null ? key : element);
    }

    public void addMatch(Object element) {
        Object key = null;
        if(this.extension != null)
            key = this.extension.getKey(element);
        key = key == null ? element : key;
        if(unmatches.contains(key) || childrenMatches.contains(key))
            logger.i("Match and unmatch %s", element);
        matches.add(key);
    }

    public boolean isChildrenMatch(Object element) {
        Object key = null;
        if(this.extension != null)
            key = this.extension.getKey(element);
        return childrenMatches.contains(key != null ? key : element);
    }

    public void addChildrenMatch(Object element) {
        Object key = null;
        if(this.extension != null)
            key = this.extension.getKey(element);
        key = key == null ? element : key;
        if(unmatches.contains(key) || matches.contains(key))
            logger.i("Match and unmatch %s", element);
        childrenMatches.add(key);
    }

    boolean isParentMatches(Object parentElement) {
        return !parentMatches.isEmpty() && parentMatches.contains(parentElement);
    }

    /**
     * pending is a plain list, so this lookup is a linear scan.
     */
    public boolean isPending(Object element) {
        Object key = null;
        if(this.extension != null)
            key = this.extension.getKey(element);
        return pending.contains(key != null ? key : element);
    }

    /**
     * select calls this while holding the maxDepths monitor.
     */
    public void addPending(Object element) {
        Object key = null;
        if(this.extension != null)
            key = this.extension.getKey(element);
        key = key == null ? element : key;
        pending.add(key);
    }

    /**
     * Appends the element to the caller's list; select uses this when it stops at the depth limit.
     */
    private void saveMaxDepth(FilteredElement f, List<FilteredElement> unanalyzed) {
        unanalyzed.add(f);
    }

    /**
     * Pops ancestors nearest first and runs select again on each with its own ancestor chain,
     * depth 0 and maxDepth 1, so their cached state reflects the new child results. Example:
     * [root, A, B] revisits B with [root, A], then A with [root], and stops when only root is
     * left.
     */
    private void propagateResultToParents(boolean match, List<Object> parents) {
        int depth = 0;
        Object el = null;
        if(match) {
            while(parents.size() >= 2 && !this.maxDepthSearchKill) {
                el = parents.remove(parents.size() - 1);
                FilteredElement f = new FilteredElement(el, parents, depth);
                select(f, depth + 1, new ArrayList<FilteredElement>(), null);
            }
        }
        else {
            FilteredElement f;
            SearchResult s = SearchResult.NO_MATCH;

            // Without a match the walk stops at the first ancestor that is still undecided,
            // because the ancestors above it cannot be decided yet.
            while(parents.size() >= 2 && s != SearchResult.MAX_DEPTH_REACHED && !this.maxDepthSearchKill) {
                el = parents.remove(parents.size() - 1);
                f = new FilteredElement(el, parents, depth);
                s = select(f, depth + 1, new ArrayList<FilteredElement>(), null);
            }

            // An ancestor found to be circular on the last step is also cached as an unmatch.
            if(s == SearchResult.CIRCULAR) {
                addUnmatch(el);
            }
        }
    }

    /* Method used for depth search */

    private int expanded = 0;

    /**
     * Runs on the background thread and marks the filter text as pending until it ends. Each group
     * taken from maxDepths is searched and its matches turned into paths; when the queue empties,
     * a refresh and an expansion are scheduled on the UI thread and the next level of groups is
     * moved in.
     */
    private void resolveMaxDepth() {
        treeViewer.getWidget().getFilterText().setPending(true);

        boolean needRefresh = false;
        List<TreePath> newtps = new ArrayList<>();
        List<FilteredGroup> newGroups = new ArrayList<>();
        expanded = 0;
        try {
            while(!getViewer().getControl().isDisposed() && !maxDepthSearchKill) {

                synchronized(maxDepths) {
                    if(maxDepths.isEmpty()) {
                        currentGroup = null;
                        break;
                    }
                    else
                        currentGroup = maxDepths.remove(0);
                }

                // New deferred groups are sent to a throwaway list when isMaxDepthReached holds
                // for the group's element depth; otherwise they go to newGroups for the next
                // level.
                Map<FilteredElement, SearchResult> result = selectFilteredGroup(currentGroup, treeViewer.getMaxDepth().isMaxDepthReached(currentGroup.element.depth) ? new ArrayList<FilteredGroup>() : newGroups);
                List<TreePath> foundtps = new ArrayList<>();
                for(Map.Entry<FilteredElement, SearchResult> entry: result.entrySet()) {
                    if(this.maxDepthSearchKill)
                        break;
                    // A matched entry becomes a path made of its ancestors without the first one,
                    // followed by the element.
                    if(entry.getValue() == SearchResult.ELEMENT_MATCH || entry.getValue() == SearchResult.CHILDREN_MATCH) {
                        List<Object> segments = new ArrayList<>(entry.getKey().exportParents());
                        segments.add(entry.getKey().element);
                        foundtps.add(new TreePath(segments.toArray()));
                    }
                    else if(entry.getValue() == SearchResult.NO_MATCH) {
                        // Any NO_MATCH means some shown node may now be hidden, so a refresh check
                        // is scheduled at the level boundary.
                        needRefresh = true;
                    }
                }

                if(this.maxDepthSearchKill)
                    break;

                minimizeTreePathList(foundtps);
                // Counts minimized paths over the whole run; after TP_LIMIT (200) paths no further
                // expansion is scheduled, but the search goes on.
                expanded += foundtps.size();
                newtps.addAll(foundtps);

                // Reached at the end of each level, when the current queue is empty.
                if(maxDepths.isEmpty()) {
                    if(needRefresh)
                        UIExecutor.async(getViewer().getControl(), new UIRunnable() {

                            @Override
                            public void runi() {
                                synchronized(treeViewer) {
                                    // The viewer is refreshed only if some item in the tree, at
                                    // any depth, is now cached as an unmatch.
                                    if(!getViewer().getControl().isDisposed() && isNodeToRemove(getViewer().getTree().getItems())) {
                                        treeViewer.refresh();
                                    }
                                }
                            }

                            private boolean isNodeToRemove(TreeItem[] items) {
                                if(items == null)
                                    return false;
                                boolean nodeToRemove = false;
                                for(TreeItem it: items) {
                                    if(it == null || it.getData() == null)
                                        continue;
                                    if(isUnmatch(it.getData()))
                                        return true;
                                    nodeToRemove |= isNodeToRemove(it.getItems());
                                    if(nodeToRemove)
                                        return true;
                                }

                                return false;
                            }
                        });

                    if(!newtps.isEmpty() && expanded < TP_LIMIT) {
                        minimizeTreePathList(newtps);

                        // Copied because newtps is cleared on this thread before the UI runnable
                        // uses the paths.
                        List<TreePath> newTpToExpand = new ArrayList<>(newtps);
                        newtps.clear();
                        UIExecutor.async(getViewer().getControl(), new UIRunnable() {

                            @Override
                            public void runi() {
                                synchronized(treeViewer) {
                                    if(!getViewer().getControl().isDisposed()) {
                                        // Without a state maintainer each path and all its
                                        // prefixes are added to the expanded set; otherwise the
                                        // paths are added to a saved state, which is then
                                        // restored.
                                        if(treeViewer.getTreeStateMaintainer() == null) {
                                            List<TreePath> tps = new ArrayList<>(Arrays.asList(getViewer().getExpandedTreePaths()));
                                            tps.addAll(expandPaths(newTpToExpand));
                                            getViewer().setExpandedTreePaths(tps.toArray(new TreePath[tps.size()]));
                                        }
                                        else {
                                            TreeStateMaintainer<?> treeStateMaintainer = treeViewer.getTreeStateMaintainer();
                                            Object state = null;
                                            if(treeStateMaintainer != null) {
                                                try {
                                                    state = treeStateMaintainer.saveState();
                                                }
                                                catch(Exception e) {
                                                    logger.catchingSilent(e);
                                                }
                                            }

                                            for(TreePath tp: newTpToExpand) {
                                                treeStateMaintainer.appendTreePath(state, tp);
                                            }
                                            if(treeStateMaintainer != null && state != null) {
                                                try {
                                                    treeStateMaintainer.restoreState(state);
                                                }
                                                catch(Exception e) {
                                                    logger.catchingSilent(e);
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        });
                    }
                    // The next level is made of groups reported by select first, then groups found
                    // by this thread; if both are empty the next iteration ends the loop.
                    synchronized(maxDepths) {
                        maxDepths.addAll(maxDepthsPlusOne);
                        maxDepthsPlusOne.clear();
                        maxDepths.addAll(newGroups);
                        newGroups.clear();
                    }
                }
            }
        }
        catch(Exception e) {
            // An exception ends the search and is only logged; the finally block still runs.
            logger.catchingSilent(e);
        }
        finally {
            // The finally block always clears maxDepthSearch, the kill flag and the pending state,
            // even when the search fails or is killed, so a later select can start a new thread.
            synchronized(pending) {
                maxDepthSearch = null;
                maxDepthSearchKill = false;
                treeViewer.getWidget().getFilterText().setPending(false);
            }
            synchronized(maxDepths) {
                pending.clear();
            }
        }
    }

    /**
     * Returns every prefix of each path and then the path itself. Example: [a, b, c] gives [a],
     * [a, b], [a, b, c].
     */
    private List<TreePath> expandPaths(List<TreePath> newTpToExpand) {
        List<TreePath> tps = new ArrayList<>();
        for(TreePath tp: newTpToExpand) {
            for(int i = 0; i < tp.getSegmentCount() - 1; ++i) {
                Object[] path = new Object[i + 1];
                for(int j = 0; j < i + 1; ++j) {
                    path[j] = tp.getSegment(j);
                }
                tps.add(new TreePath(path));
            }
            tps.add(tp);
        }
        return tps;
    }

    /**
     * Sorts longest first, removes exact duplicates and any shorter path that is a prefix of a
     * longer one, then reverses so the shortest come first. Example: [a], [a, b, c], [a, b], [d]
     * become [d], [a, b, c].
     */
    private void minimizeTreePathList(List<TreePath> newtps) {
        if(newtps.isEmpty())
            return;
        Collections.sort(newtps, new Comparator<TreePath>() {

            @Override
            public int compare(TreePath o1, TreePath o2) {
                return Integer.compare(o2.getSegmentCount(), o1.getSegmentCount());
            }
        });
        for(int i = 0; i < newtps.size() - 1; ++i) {
            for(int j = i + 1; j < newtps.size(); ++j) {
                TreePath tpi = newtps.get(i);
                TreePath tpj = newtps.get(j);
                if(tpi.getSegmentCount() == tpj.getSegmentCount()) {
                    if(tpi.equals(tpj)) {
                        newtps.remove(j);
                        --j;
                    }
                }
                else if(tpi.getSegmentCount() > tpj.getSegmentCount()) {
                    boolean subpath = true;
                    for(int k = 0; k < tpj.getSegmentCount(); ++k) {
                        if(!tpi.getSegment(k).equals(tpj.getSegment(k))) {
                            subpath = false;
                            break;
                        }
                    }
                    if(subpath) {
                        newtps.remove(j);
                        --j;
                    }
                }
            }
        }
        Collections.reverse(newtps);
    }

    /**
     * Content and label providers come from the owning FilteredTreeViewer.
     */
    public IFilteredTreeContentProvider getContentProvider() {
        return this.treeViewer.getContentProvider();
    }

    @Override
    public IFilteredLabelProvider getProvider() {
        return treeViewer.getLabelProvider();
    }

    private boolean hasChildren(Object element) {
        return getContentProvider().hasChildren(element);
    }

    private Object[] getChildren(Object element) {
        return getContentProvider().getChildren(element);
    }

    /**
     * The extension changes how cache keys are computed; caches built under the previous extension
     * are not cleared here.
     */
    public void setExtension(IFilteredTreeViewerExtension extension) {
        this.extension = extension;
    }

    public IFilteredTreeViewerExtension getExtension() {
        return extension;
    }
}
