/*
 * Decides which tree elements stay visible while a text filter is active: an element is kept when
 * it matches, when an ancestor matches, or when some descendant matches. For each element under
 * the root, the JFace select searches descendants synchronously up to a depth limit and for about
 * one second. Anything left unexplored is queued in maxDepths for one background thread, which
 * searches level by level and schedules UI refreshes and expansion of the paths it finds. Both
 * threads read and fill shared synchronized result sets, so later select calls resolve from cache;
 * resetCache asks the thread to stop and clears them all. filter also wraps the children of a lone
 * surviving array group into virtual FilteredArrayGroup nodes, and the two convert methods
 * translate tree paths between real and wrapped forms.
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

/**
 * Tree viewer filter that matches elements against a pattern, exploring their
 * children up to a maximum depth and continuing deeper searches in a background
 * thread.
 */

public class RegexTreeViewerFilter extends AbstractFilteredFilter {
    
    /**
     * Budget in milliseconds that selectAll spends on its level-by-level synchronous search for
     * one element before the rest is left to the background thread.
     */
    private static final int FILTER_TIME_LIMIT_PER_ROOT_NODE = 1000;
    /**
     * Once the background search has counted this many found paths in one run, it schedules no
     * more automatic expansion; results are still cached.
     */
    private static final int TP_LIMIT = 200;

    /**
     * Outcome of examining one element. Only the three match kinds are conclusive positives.
     * MAX_DEPTH_REACHED and CIRCULAR are open outcomes that callers treat differently: selectAll
     * hides a CIRCULAR element, while the fallback in the JFace select hides only NO_MATCH.
     */
    private static enum SearchResult {
        CHILDREN_MATCH, // if one of the descendants of the element matches the pattern
        ELEMENT_MATCH, // if the element correspond to the pattern
        PARENT_MATCH, // if one of the parents of the element matches the pattern
        NO_MATCH, // if the element is fully analyzed and correspond to nothing
        MAX_DEPTH_REACHED, // if one of the child do not have been analyzed because we reached the depth limit
        CIRCULAR; // if a circular reference is detected
        
        private boolean isMatch() {
            return this == CHILDREN_MATCH || this == ELEMENT_MATCH || this == PARENT_MATCH;
        }
    }

    private static final ILogger logger = GlobalLog.getLogger(RegexTreeViewerFilter.class);
    
    /**
     * Owning viewer: source of the content and label providers, the MaxDepth policy, the filter
     * text widget and the optional tree state maintainer.
     */
    private FilteredTreeViewer treeViewer;
    /**
     * Optional hook that can exclude elements, decide matching, supply cache keys and supply the
     * equality used for cycle detection.
     */
    private IFilteredTreeViewerExtension extension;
    
    /**
     * Virtual array group built by filter to hold one surviving child of a real array group;
     * source keeps the real group so tree paths can be mapped back.
     */
    static class FilteredArrayGroup extends ArrayGroup {
        
        private IArrayGroup source;
        
        public FilteredArrayGroup(IArrayGroup res, Object parent) {
            super(parent);
            this.source = res;
        }
        
        public IArrayGroup getSource() {
            return source;
        }
        
    }
    
    
    /**
     * Replaces each virtual group segment with its real source group followed by the group's first
     * element, and copies other segments unchanged. Example: [R, F], where F came from group G,
     * becomes [R, G, e], e being F.getFirstElement().
     */
    static TreePath convertFromFiltered(TreePath tp) {
        List<Object> tpAsList = new ArrayList<>();
        List<Object> resAsList = new ArrayList<>();
        for(int i = 0; i < tp.getSegmentCount(); i++) {
            tpAsList.add(tp.getSegment(i));
        }
        for(int i = 0; i < tpAsList.size(); i++) {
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
     * Inverse mapping, driven by the records filter left in filteredArrayGroup. A segment whose
     * next segment has a virtual group is replaced by that group, and the next segment is skipped
     * when the group isSingle. Example: [R, G, x] with a single group F for x gives [R, F];
     * otherwise [R, F, x]. A final segment is never replaced itself, because the lookup needs a
     * successor.
     */
    TreePath convertToFiltered(TreePath tp) {
        List<Object> tpAsList = new ArrayList<>();
        List<Object> resAsList = new ArrayList<>();
        for(int i = 0; i < tp.getSegmentCount(); i++) {
            tpAsList.add(tp.getSegment(i));
        }
        Map<Object, FilteredArrayGroup> fagMap;
        FilteredArrayGroup fag;
        for(int i = 0; i < tpAsList.size(); i++) {
            fagMap = filteredArrayGroup.get(tpAsList.get(i));
            if(fagMap == null || i + 1 >= tpAsList.size() || (fag = fagMap.get(tpAsList.get(i + 1))) == null) {
                resAsList.add(tpAsList.get(i));
            }
            else {
                resAsList.add(fag);
                if(fag.isSingle())
                    i++;
            }
        }
        return new TreePath(resAsList.toArray());
    }
    

    /**
     * Deferred unit of deeper search: the element whose search hit the depth limit, plus the
     * descendants left unexplored beneath it. selectFilteredGroup examines these descendants one
     * by one.
     */
    private static class FilteredGroup {
        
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
     * Element with its ancestor list and its depth as computed by the viewer's MaxDepth policy.
     * parents[0] is the parent given to the JFace select, and select compares it with root; the
     * constructor copies the list, so later changes by the caller do not show through.
     */
    private static class FilteredElement {
        
        private Object element;
        private List<Object> parents;
        private int depth;
        
        public FilteredElement(Object element, List<Object> parents, int depth) {
            this.element = element;
            this.parents = new ArrayList<>(parents);
            this.depth = depth;
        }
        
        /**
         * Drops parents[0], the root, so that the rest plus the element forms a path starting
         * below the root; needs at least one parent.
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
    
    // elements matched because one of their parents matches
    private Set<Object> parentMatches = Collections.synchronizedSet(new HashSet<Object>());
    
    /**
     * These sets are keyed by the extension key when it is non-null, and by the element otherwise.
     * Lookups and additions must use the same key. The circular set compares by identity. The
     * background search and the UI thread both read and add to them.
     */
    private Set<Object> matches = Collections.synchronizedSet(new HashSet<Object>());
    /**
     * Elements with a matching descendant, added by selectChildren when a child matches.
     */
    private Set<Object> childrenMatches = Collections.synchronizedSet(new HashSet<Object>());
    /**
     * Elements proven to contain no match; the UI refresh check reads it to decide whether visible
     * rows must go.
     */
    private Set<Object> unmatches = Collections.synchronizedSet(new HashSet<Object>());
    /**
     * Elements found on a cycle, or whose children led only to cycles; select reports them as
     * CIRCULAR without searching again.
     */
    private Set<Object> circular = Collections.synchronizedSet(new IdentityHashSet<Object>());
    /**
     * Root-level elements whose search was handed to the background thread. select skips the
     * synchronous search for them until the thread ends and clears the list. The list also serves
     * as the lock guarding the maxDepthSearch field.
     */
    private List<Object> pending = new ArrayList<Object>();
    
    /**
     * For each real array group, the virtual groups filter built, keyed by the child each one
     * holds. Both levels are weak maps, so entries drop once their keys are no longer reachable.
     */
    private Map<ArrayGroup, Map<Object, FilteredArrayGroup>> filteredArrayGroup = new WeakHashMap<>();
    
    /**
     * Parent given to filter when the cache was last reset. Only elements whose path starts at
     * root are searched below their own level or checked for cycles.
     */
    private Object root = null;
    private DisposeListener disposeListener = null;
    
    /**
     * Queue of groups the background thread works through for the current level. This list is also
     * the lock that guards maxDepthsPlusOne.
     */
    private List<FilteredGroup> maxDepths = new ArrayList<FilteredGroup>();
    /**
     * Next-level groups left by the synchronous search; the background thread appends them to
     * maxDepths each time a level runs out.
     */
    private List<FilteredGroup> maxDepthsPlusOne = new ArrayList<FilteredGroup>();

    /**
     * Group the background thread is currently processing, or null once the queue is empty.
     */
    private FilteredGroup currentGroup = null;
    
    /**
     * Background search thread while one exists; read and written under the pending lock and set
     * to null when the thread ends.
     */
    private Thread maxDepthSearch;
    
    /**
     * Stop request for the background search. The search loops poll it and return partial results
     * or MAX_DEPTH_REACHED, so a half-explored element is never cached as an unmatch. The thread
     * clears it on exit.
     */
    private volatile boolean maxDepthSearchKill = false;
    
    public RegexTreeViewerFilter(TreeViewer viewer, FilteredTreeViewer treeViewer) {
        super(viewer);
        this.treeViewer = treeViewer;
        
        // On dispose the caches are cleared and any running search is asked to stop; the listener
        // then detaches itself, and root is cleared once more.
        disposeListener = new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                resetCache();
                getViewer().getControl().removeDisposeListener(disposeListener);
                root = null;
            };
        };
        getViewer().getControl().addDisposeListener(disposeListener);
    }
    
    @Override
    public TreeViewer getViewer() {
        return (TreeViewer)super.getViewer();
    }
    
    /**
     * Returns the child-to-virtual-group map for a real array group, creating and registering an
     * empty map on first use.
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
        // The cache is reset and root is taken from this parent in four cases: the pattern
        // changed, filtering is off, no root is set yet, or the root is filtered again with no
        // elements. Holding the lock keeps the check and the reset together against the
        // synchronized resetCache.
        synchronized(this) {
            if(patternChanged || !isFiltered() ||
                    isFiltered() && root == null ||
                    isFiltered() && root != null && root == parent && (elements == null || elements.length == 0)) {
                resetCache();
                patternChanged = false;
                root = parent;
                if(extension != null) {
                    IFilteredTreeViewerExtension extension = this.extension;
                }
            }
        }
        // The code below runs only when exactly one element survives the base filter and that
        // element is an array group.
        Object[] res = super.filter(viewer, parent, elements);
        if(isFiltered() && res.length == 1) {
            int i = 0;
            // A lone surviving array group is replaced by virtual groups, one per surviving child,
            // each recorded so paths can be converted. Its children are filtered by recursing into
            // this method with the group as parent. Example: surviving children a and b give two
            // virtual groups, holding a at index 0 and b at index 1. If no child survives, the
            // result is empty and the group is hidden.
            if(res[i] instanceof ArrayGroup) {
                Object[] children = filter(viewer, res[i], getChildren(res[i]));
                if(children.length == 1) {
                    FilteredArrayGroup virtualAG = new FilteredArrayGroup((ArrayGroup)res[i], parent);
                    virtualAG.put(0, children[0]);
                    getFilteredArrayGroup((ArrayGroup)res[i]).put(children[0], virtualAG);
                    return new Object[] {virtualAG};
                }
                List<FilteredArrayGroup> virtualAGs = new ArrayList<>();
                int firstIndex = 0;
                for(Object child : children) {
                    FilteredArrayGroup virtualAG = new FilteredArrayGroup((ArrayGroup)res[i], parent);
                    virtualAG.put(firstIndex, child);
                    firstIndex++;
                    getFilteredArrayGroup((ArrayGroup)res[i]).put(child, virtualAG);
                    virtualAGs.add(virtualAG);
                }
                return virtualAGs.toArray();
            }
        }
        return res;
    }
    

    /**
     * Interrupts the background thread if it is still alive; the field is read under the pending
     * lock, but the interrupt happens outside it.
     */
    private void interruptMaxDepthSearch() {
        Thread t;
        synchronized(pending) {
            t = maxDepthSearch;
        }
        if(t != null && t.isAlive()) {
            t.interrupt();
        }
    }
    
    /**
     * Returns the thread only while it is alive, so the wait loop in resetCache ends once the
     * thread has finished, even before the thread has cleared the field.
     */
    private Thread getMaxDepthSearch() {
        synchronized(pending) {
            if(maxDepthSearch == null || !maxDepthSearch.isAlive()) {
                return null;
            }
            return maxDepthSearch;
        }
    }
    
    /**
     * Sets the kill flag, then waits in one-second joins for the thread to finish. After more than
     * 10 waits, or if the wait is interrupted, clearing still goes ahead, and the thread clears the
     * kill flag itself when it ends.
     */
    synchronized void resetCache() {
        if(maxDepthSearch != null) {
            maxDepthSearchKill = true;
            interruptMaxDepthSearch();
            int i = 0;
            try {
                while(true) {
                    Thread t = getMaxDepthSearch();
                    if(t == null) {
                        maxDepthSearchKill = false;
                        break;
                    }
                    t.join(1000);
                    if(++i > 10) {
                        break;
                    }
                }
            }
            catch (InterruptedException e) {
            }
            // With the reference dropped, the next select that leaves unexplored work starts a
            // fresh thread, even if the old one did not end within the wait.
            maxDepthSearch = null;
            
        }
        
        // Everything the search recorded is discarded, including pending roots and virtual group
        // records, so the next select starts from an empty cache.
        root = null;
        matches.clear();
        parentMatches.clear();
        childrenMatches.clear();
        unmatches.clear();
        circular.clear();
        pending.clear();
        filteredArrayGroup.clear();
        
        synchronized (maxDepths) {
            maxDepths.clear();
            maxDepthsPlusOne.clear();
        }

        currentGroup = null;
    }
    
    /**
     * A new input invalidates all cached results.
     */
    @Override
    public void inputChanged() {
        super.inputChanged();
        resetCache();
    }
    
    /**
     * JFace entry point for one element. It runs the time-boxed search in selectAll unless the
     * element is pending. When the parent is root, leftover work is queued for the background
     * thread, which is started if none exists. If the answer is still open, the element is decided
     * by one more select call that hides only NO_MATCH.
     */
    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        if(!isFiltered())
            return true;
        
        // The parent list starts with the filter's parent, so select can tell root-level calls
        // from calls for deeper rows.
        List<Object> parents = new ArrayList<Object>();
        parents.add(parentElement);

        FilteredElement f = new FilteredElement(element, parents, 0);
        
        List<FilteredGroup> unanalyzedGroups = new ArrayList<FilteredGroup>();
        List<FilteredGroup> unanalyzedDepthGroups = new ArrayList<FilteredGroup>();
        
        Boolean res = null;
        // A pending element skips the synchronous search; its answer comes from whatever the
        // caches already hold.
        if(!isPending(element)) {
            res = selectAll(f, unanalyzedGroups, unanalyzedDepthGroups);
        }
        
        // Only searches started at root are queued, because select does not look inside children
        // of other parents.
        if(!unanalyzedGroups.isEmpty() && parentElement == root) {
            synchronized (maxDepths) {
                maxDepths.addAll(unanalyzedGroups);
                maxDepthsPlusOne.addAll(unanalyzedDepthGroups);
                addPending(element);
            }
        }
        
        // Checked and set under the pending lock, so concurrent calls do not start two threads; a
        // thread is created only when this call left unexplored groups.
        synchronized(pending) {
            if(maxDepthSearch == null && !unanalyzedGroups.isEmpty()) {
                maxDepthSearch = ThreadUtil.create(() -> resolveMaxDepth());
                maxDepthSearch.setName("Regex Filter");
                maxDepthSearch.start();
            }
        }

        if(res != null)
            return res.booleanValue();

        // The element is evaluated again against caches the search above may have filled. Anything
        // but NO_MATCH, including MAX_DEPTH_REACHED, keeps the element visible while the search
        // continues.
        return select(f, 0, new ArrayList<FilteredElement>(), null) != SearchResult.NO_MATCH;
    }
    
    // the f element have only parents
    private Boolean selectAll(FilteredElement f, List<FilteredGroup> unanalyzedGroups, List<FilteredGroup> unanalyzedDepthGroups) {
        
        // Runs select with limit depth+1, and a conclusive answer returns true or false at once.
        // Otherwise, the elements left at the limit form a first group, and groups are processed
        // level by level until none remain or the budget is spent. Null tells the caller the
        // answer is open; any groups still in the two lists are the unfinished work.
        long time0 = System.currentTimeMillis();
        
        List<FilteredElement> unanalyzed = new ArrayList<FilteredElement>();
        
        SearchResult res0 = select(f, f.depth + 1, unanalyzed, null);
        
        if(res0 == SearchResult.NO_MATCH || res0 == SearchResult.CIRCULAR)
            return false;

        if(res0.isMatch()) {
            return true;
        }
        
        if(!unanalyzed.isEmpty())
            unanalyzedGroups.add(new FilteredGroup(f, unanalyzed));
        
        // The budget is checked before each group, so one group may run past it. When a level is
        // exhausted, the groups found beneath it become the next level.
        while(!unanalyzedGroups.isEmpty() && System.currentTimeMillis() - time0 <= FILTER_TIME_LIMIT_PER_ROOT_NODE) {
            FilteredGroup g = unanalyzedGroups.remove(0);
            selectFilteredGroup(g, unanalyzedDepthGroups);
            if(unanalyzedGroups.isEmpty()) {
                unanalyzedGroups.addAll(unanalyzedDepthGroups);
                unanalyzedDepthGroups.clear();
            }
        }
        
        // Null even when every group was searched; the caller then reads the outcome from the
        // caches.
        return null;
    }

    /**
     * Searches each element of a group one level deeper, records a result per element, and
     * collects new groups for whatever is still too deep. Ancestors are re-evaluated when
     * something matched, or when nothing hit the limit and the outcome is therefore final. The
     * ancestor list used is the first element's.
     */
    private Map<FilteredElement, SearchResult> selectFilteredGroup(FilteredGroup g, List<FilteredGroup> unanalyzedDepthGroups) {
        boolean refreshParents = true;
        boolean match = false;
        Map<FilteredElement, SearchResult> result = new HashMap<FilteredElement, SearchResult>();
        for(FilteredElement f : g.filteredElements) {
            // A stop request returns the results gathered so far and skips propagation to
            // ancestors.
            if(maxDepthSearchKill)
                return result;
            List<FilteredElement> unanalyzedDepth = new ArrayList<FilteredElement>();
            // Besides f, the map also receives descendants explored along the way; resolveMaxDepth
            // turns the matching ones into paths to expand.
            SearchResult res = select(f, f.depth + 1, unanalyzedDepth, result);
            result.put(f, res);
            if(res == SearchResult.MAX_DEPTH_REACHED)
                refreshParents = false;
            if(res == SearchResult.ELEMENT_MATCH || res == SearchResult.CHILDREN_MATCH)
                match = true;
            if(!unanalyzedDepth.isEmpty()) {
                FilteredGroup fg = new FilteredGroup(f, unanalyzedDepth);
                unanalyzedDepthGroups.add(fg);
            }
            
            
        }
        if(refreshParents || match)
            propagateResultToParents(match, new ArrayList<Object>(g.filteredElements.get(0).parents));
        
        return result;
    }

    /**
     * Compute and cache the search result of an element, exploring its
     * children up to the given maximum depth.
     * 
     * @param f
     *        element to select, with its parents and depth
     * @param maxDepth
     *        depth limit of the exploration
     * @param unanalyzed
     *        receives the elements left unexplored because of the depth limit
     * @param childrenResults
     *        optional map receiving the results of the explored children
     * @return the search result of the element
     */
    public SearchResult select(FilteredElement f, int maxDepth, List<FilteredElement> unanalyzed, Map<FilteredElement, SearchResult> childrenResults) {

        // Checks run from cheap to costly: the ignore hook, cached results, parent match, the
        // element's own test, cycle checks, and finally the children. An earlier check wins, so a
        // cached match beats a later unmatch entry for the same key.
        if(extension != null && extension.shouldIgnore(f.parents, f.element))
            return SearchResult.NO_MATCH;
        if(isMatch(f.element)) {
            return SearchResult.ELEMENT_MATCH;
        }
        // a child of this element is PARENT_MATCH or ELEMENT_MATCH
        if(isChildrenMatch(f.element)) {
            // When child results are collected, a cached CHILDREN_MATCH still walks its children
            // once, within the limit, so the matching descendants reach the map. containsKey
            // compares FilteredElement instances by identity, because the class does not override
            // equals. It therefore only stops the same instance from being walked twice, for
            // example here and again in the CHILDREN_MATCH case of selectChildren.
            if(childrenResults != null && !treeViewer.getMaxDepth().isMaxDepthReached(f.depth, maxDepth)) {
                if(!childrenResults.containsKey(f)) {
                    childrenResults.put(f, SearchResult.CHILDREN_MATCH);
                    selectChildren(f, maxDepth, new ArrayList<FilteredElement>(), childrenResults);
                }
            }
            return SearchResult.CHILDREN_MATCH;
        }
        
        // parent matches
        if(isParentMatches(f.element)) {
            return SearchResult.PARENT_MATCH;
        }
        // An element whose direct parent matches, or is itself a parent match, becomes a
        // PARENT_MATCH, so the rule chains down through a matching subtree. Strings are not stored
        // in parentMatches, so they are re-checked through their parent each time.
        if(isMatchOrParentMatch(f.parents.get(f.parents.size() - 1))) {
            if(!(f.element instanceof String)) {
                parentMatches.add(f.element);
            }
            return SearchResult.PARENT_MATCH;
        }
        // the element was proven to be NO_MATCH
        if(isUnmatch(f.element)) {
            return SearchResult.NO_MATCH;
        }
        boolean elementMatch;
        // A definite answer from the extension overrides the built-in test. A negative answer is
        // cached as an unmatch at once, without looking at the children.
        if(extension != null) {
            Boolean extensionMatch = extension.isElementMatch(f.parents, f.element, this);
            if(extensionMatch != null) {
                if(extensionMatch.booleanValue()) {
                    elementMatch = true;
                }
                else {
                    addUnmatch(f.element);
                    return SearchResult.NO_MATCH;
                }
            }
            else
                elementMatch = isElementMatch(f.element);
        }
        else {
            elementMatch = isElementMatch(f.element);
        }
        if(elementMatch) {
            // the element correspond to the filter
            addMatch(f.element);
            return SearchResult.ELEMENT_MATCH;
        }
        // Cycle checks come after the element's own test, so a matching element on a cycle still
        // counts as ELEMENT_MATCH.
        if(circular.contains(f.element))
            return SearchResult.CIRCULAR;
        
        // Only paths that start at root carry the full ancestry, so only they are checked for self
        // references.
        if(root == f.parents.get(0) && selfReferenceExists(f.parents, f.element, f.parents.size() - 1)) {
            circular.add(f.element);
            return SearchResult.CIRCULAR;
        }
        // Below a parent other than root, the element is not explored: one with children stays
        // open as MAX_DEPTH_REACHED, a leaf is NO_MATCH, and neither is cached.
        if(root != f.parents.get(0)) {
            return hasChildren(f.element) ? SearchResult.MAX_DEPTH_REACHED : SearchResult.NO_MATCH;
        }
        // too deep depth
        if(treeViewer.getMaxDepth().isMaxDepthReached(f.depth, maxDepth) && hasChildren(f.element) && !(f.element instanceof IArrayGroup)) {
            saveMaxDepth(f, unanalyzed);
            return SearchResult.MAX_DEPTH_REACHED;
        }
        
        return selectChildren(f, maxDepth, unanalyzed, childrenResults);
    }
    
    

    /**
     * Tests every child and folds the results by precedence: CHILDREN_MATCH over MAX_DEPTH_REACHED
     * over CIRCULAR over NO_MATCH. The element is then cached as a children match, circular or
     * unmatch. A MAX_DEPTH_REACHED outcome is returned uncached, because some descendants are
     * still unknown.
     */
    private SearchResult selectChildren(FilteredElement f, int maxDepth, List<FilteredElement> unanalyzed, Map<FilteredElement, SearchResult> childrenResults) {
         
         if(hasChildren(f.element)) {
             // browse children to find matches
             Object[] children = getChildren(f.element);
             // Null children give NO_MATCH without caching the element.
             if(children == null)
                 return SearchResult.NO_MATCH;
             SearchResult childMatch;
             SearchResult childrenMatch = SearchResult.NO_MATCH;
             // The parent list for every child is this element's list plus the element itself;
             // each FilteredElement keeps its own copy.
             List<Object> newParents = new ArrayList<Object>(f.parents);
             newParents.add(f.element);
             FilteredElement fChild;
             for(Object child : children) {
                 // stop when the background search is being aborted
                 if(maxDepthSearchKill)
                    return SearchResult.MAX_DEPTH_REACHED;
                 fChild = new FilteredElement(child, newParents, FilteredTreeViewer.MaxDepth.incrementDepth(f.depth, f.element));
                 childMatch = select(fChild, maxDepth, unanalyzed, childrenResults);
                 switch(childMatch) {
                 case CHILDREN_MATCH:
                     childrenMatch = SearchResult.CHILDREN_MATCH;
                     // Within the limit, a child that matched only through its own children is
                     // walked further, so its matching descendants also reach childrenResults.
                     if(childrenResults != null && !treeViewer.getMaxDepth().isMaxDepthReached(f.depth, maxDepth)) {
                         if(!childrenResults.containsKey(fChild)) {
                             childrenResults.put(fChild, childMatch);
                             selectChildren(fChild, maxDepth, new ArrayList<FilteredElement>(), childrenResults);
                         }
                     }
                     break;
                 case ELEMENT_MATCH:
                     childrenMatch = SearchResult.CHILDREN_MATCH;
                     if(childrenResults != null)
                         // the result will override a potential CIRCULAR result !
                         childrenResults.put(fChild, childMatch);
                     break;
                 // Not expected, since this element failed its own test before its children were
                 // searched; the result is logged and otherwise ignored.
                 case PARENT_MATCH:
                     logger.catchingSilent(new RuntimeException("Inner problem with filter"));
                     break;
                 case NO_MATCH:
                     // containsValue scans the whole map, so at most one NO_MATCH entry is kept in
                     // total; one is enough for resolveMaxDepth to request a refresh.
                     if(childrenResults != null && !childrenResults.containsValue(SearchResult.NO_MATCH)) {
                         // only the first NO_MATCH child is recorded
                         childrenResults.put(fChild, childMatch);
                     }
                     break;
                 case CIRCULAR:
                     // A cycle only replaces NO_MATCH or CIRCULAR, so a matching or still-open
                     // sibling keeps the element from being marked circular.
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
                     // An unexplored child keeps the element open unless a sibling already
                     // matched.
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
                     }
                     break;
                 default:
                 }
                 
             }
             
             switch(childrenMatch) {
             case CIRCULAR:
                 circular.add(f.element);
                 return childrenMatch;
             case NO_MATCH:
                 // all children of the element are proven to be NO_MATCH
                 addUnmatch(f.element);
                 return childrenMatch;
             case CHILDREN_MATCH:
                 addChildrenMatch(f.element);
                 return childrenMatch;
             // The fold above never produces ELEMENT_MATCH, so this case only logs.
             case ELEMENT_MATCH:
                 logger.catchingSilent(new RuntimeException("Found element match with children match"));
                 return childrenMatch;
             default:
                 return childrenMatch;
             }
         }
         return SearchResult.NO_MATCH;
    }
    
    // return true if the element is equal to one of its parents, searching from the given index up to the root.
    boolean selfReferenceExists(List<Object> parents, Object element, int index) {
        // Scans parents from index down to 0, trying the extension's equality first and then
        // equals; entries must be non-null. Example: parents [R, A, B], element A and index 2 find
        // A at position 1 and return true.
        if(index < 0 || parents == null || parents.isEmpty())
            return false;
        Object current;
        for(int i = index; i >= 0; i--) {
            current = parents.get(i);
            if(extension != null && extension.equals(current, element)) {
                return true;
            }
            if(current.equals(element)) {
                return true;
            }
        }
        return false;
    }

    /*
     * unmatches
     */

    public boolean isUnmatch(Object element) {
        // As in every lookup and add below, the key is recomputed on each call from the extension
        // set at that moment.
        Object key = null;
        if(extension != null) {
            key = extension.getKey(element);
        }
        return unmatches.contains(key != null ? key : element);
    }
    public void addUnmatch(Object element) {
        // The key is added even if it already sits in matches or childrenMatches, so a key can be
        // in several sets; the order of checks in select then decides which entry counts.
        Object key = null;
        if(extension != null) {
            key = extension.getKey(element);
        }
        key = key == null ? element : key;
        if(matches.contains(key) || childrenMatches.contains(key)) {
            (new Object[1])[0] = element;
        }
        unmatches.add(key);
    }

    /*
     * matches
     */

    public boolean isMatchOrParentMatch(Object element) {
        // matches is looked up through the extension key, but parentMatches through the element
        // itself.
        return isMatch(element) || parentMatches.contains(element);
    }
    public boolean isMatch(Object element) {
        Object key = null;
        if(extension != null) {
            key = extension.getKey(element);
        }
        return matches.contains(key != null ? key : element);
    }
    public void addMatch(Object element) {
        Object key = null;
        if(extension != null) {
            key = extension.getKey(element);
        }
        key = key == null ? element : key;
        if(unmatches.contains(key) || childrenMatches.contains(key)) {
            (new Object[1])[0] = element;
        }
        matches.add(key);
    }

    /*
     * childrenMatches
     */

    public boolean isChildrenMatch(Object element) {
        Object key = null;
        if(extension != null) {
            key = extension.getKey(element);
        }
        return childrenMatches.contains(key != null ? key : element);
    }
    public void addChildrenMatch(Object element) {
        Object key = null;
        if(extension != null) {
            key = extension.getKey(element);
        }
        key = key == null ? element : key;
        if(unmatches.contains(key) || matches.contains(key)) {
            (new Object[1])[0] = element;
        }
        childrenMatches.add(key);
    }

    /*
     * parentMatch
     */

    boolean isParentMatches(Object parentElement) {
        // The emptiness test lets a call skip hashing the element while no parent match is
        // recorded.
        return !parentMatches.isEmpty() && parentMatches.contains(parentElement);
    }

    /*
     * pending
     */

    public boolean isPending(Object element) {
        // Linear scan over the list, using the same key scheme as the cache sets.
        Object key = null;
        if(extension != null) {
            key = extension.getKey(element);
        }
        return pending.contains(key != null ? key : element);
    }
    public void addPending(Object element) {
        Object key = null;
        if(extension != null) {
            key = extension.getKey(element);
        }
        // select calls this under the maxDepths lock, the same lock the thread holds when it
        // clears the list.
        key = key == null ? element : key;
        pending.add(key);
    }
    
    /*
     * maxdepth 
     */

    private void saveMaxDepth(FilteredElement f, List<FilteredElement> unanalyzed) {
        // Collects the element for a later pass; the caller of the surrounding search wraps the
        // list into a FilteredGroup.
        unanalyzed.add(f);
    }

    /**
     * Re-runs select on each ancestor, from the deepest up to the one just below the first entry,
     * each at depth 0 with limit 1, so results newly cached for its children can settle it. After
     * a match every ancestor is re-run, and each one picks up CHILDREN_MATCH in turn. Otherwise,
     * the walk stops at the first ancestor still open as MAX_DEPTH_REACHED, since none above it
     * can be settled yet.
     */
    private void propagateResultToParents(boolean match, List<Object> parents) {
        int depth = 0;
        SearchResult s;
        Object el = null;
        if(match) {
            while(parents.size() >= 2) {
                if(maxDepthSearchKill)
                    break;
                // Removing the last entry first leaves the list as this ancestor's own parent
                // list.
                el = parents.remove(parents.size() - 1);
                FilteredElement f = new FilteredElement(el, parents, depth);
                select(f, depth + 1, new ArrayList<FilteredElement>(), null);
            }
        }
        else {
            s = SearchResult.NO_MATCH;
            while(parents.size() >= 2) {
                if(s == SearchResult.MAX_DEPTH_REACHED || maxDepthSearchKill)
                    break;
                el = parents.remove(parents.size() - 1);
                FilteredElement f = new FilteredElement(el, parents, depth);
                s = select(f, depth + 1, new ArrayList<FilteredElement>(), null);
            }
            // If the last ancestor reached comes out CIRCULAR, it is also recorded as an unmatch.
            if(s == SearchResult.CIRCULAR)
                addUnmatch(el);
        }
    }
    
    /**
     * Number of found paths in the current background run, compared with TP_LIMIT; reset to zero
     * when a run starts.
     */
    private int expanded = 0;
    
    /**
     * Body of the background search thread. It takes groups from maxDepths one at a time, searches
     * each one level deeper, and turns every ELEMENT_MATCH or CHILDREN_MATCH into a tree path.
     * When the queue runs dry the level is finished: a refresh is scheduled if some NO_MATCH was
     * seen, expansion of the collected paths is scheduled, and the queue is refilled with the next
     * level. It ends on an empty queue, a disposed control, a stop request or an exception.
     */
    private void resolveMaxDepth() {
        // Marks the filter text as busy until the finally block clears the mark.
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
                    currentGroup = maxDepths.remove(0);
                }
                
                // When the group's own element already reports the maximum depth reached, new
                // groups go to a discarded list and are never searched.
                Map<FilteredElement, SearchResult> result = selectFilteredGroup(currentGroup, treeViewer.getMaxDepth().isMaxDepthReached(currentGroup.element.depth) ? new ArrayList<FilteredGroup>() : newGroups);
                
                List<TreePath> foundtps = new ArrayList<>();
                for(Map.Entry<FilteredElement, SearchResult> entry : result.entrySet()) {
                    if(maxDepthSearchKill)
                        break;

                    if(entry.getValue() == SearchResult.ELEMENT_MATCH || entry.getValue() == SearchResult.CHILDREN_MATCH) {
                        // Path from just below root to the element. Example: parents [R, A, B] and
                        // element C give [A, B, C].
                        List<Object> segments = new ArrayList<Object>(entry.getKey().exportParents());
                        segments.add(entry.getKey().element);
                        foundtps.add(new TreePath(segments.toArray()));
                    }
                    else if (entry.getValue() == SearchResult.NO_MATCH) {
                        needRefresh = true;
                    }
                }
                if(maxDepthSearchKill) {
                    break;
                }
                
                // Only the deepest paths are kept, because expandPaths later adds every prefix.
                minimizeTreePathList(foundtps);
                expanded += foundtps.size();
                newtps.addAll(foundtps);
                
                if(maxDepths.isEmpty()) {
                    // needRefresh is not cleared once set, so every later level in this run
                    // schedules the check again.
                    if(needRefresh) {
                        UIExecutor.async(getViewer().getControl(), new UIRunnable() {
                            @Override
                            public void runi() {
                                synchronized(treeViewer) {
                                    // Refreshes only if some created tree item, at any depth, is
                                    // cached as unmatched, because a refresh would then remove it.
                                    if(!getViewer().getControl().isDisposed() && isNodeToRemove(getViewer().getTree().getItems())) {
                                        treeViewer.refresh();
                                    }
                                }
                            }
                            
                            // Depth-first walk over the items that returns at the first unmatched
                            // one.
                            private boolean isNodeToRemove(TreeItem[] items) {
                                if(items == null)
                                    return false;
                                boolean nodeToRemove = false;
                                for(TreeItem it : items) {
                                    if (it != null && it.getData() != null) {
                                        if(isUnmatch(it.getData())) {
                                            return true;
                                        }
                                        else {// propagate refresh down
                                            if ((nodeToRemove |= isNodeToRemove(it.getItems())))
                                                return true;
                                        }
                                    }
                                }
                                return false;
                            }
                        });

                    }
                    
                    // When the limit has been reached, no expansion is scheduled and newtps is not
                    // cleared.
                    if(!newtps.isEmpty() && expanded < TP_LIMIT) {
                        minimizeTreePathList(newtps);
                        // The UI task gets its own copy, so the worker can go on reusing newtps.
                        final List<TreePath> newTpToExpand = new ArrayList<TreePath>(newtps);
                        newtps.clear();
                        
                        UIExecutor.async(getViewer().getControl(), new UIRunnable() {
                            @SuppressWarnings("unchecked")
                            @Override
                            public void runi() {
                                synchronized(treeViewer) {
                                    if(!getViewer().getControl().isDisposed()) {
                                        // Without a tree state maintainer, the new paths and all
                                        // their prefixes are added to the currently expanded set.
                                        // Otherwise, each path is appended to a saved state, which
                                        // is then restored. If saving fails the state stays null
                                        // and nothing is restored.
                                        if(treeViewer.getTreeStateMaintainer() == null) {
                                            List<TreePath> tps = new ArrayList<>(Arrays.asList(getViewer().getExpandedTreePaths()));
                                            tps.addAll(expandPaths(newTpToExpand));
                                            getViewer().setExpandedTreePaths(tps.toArray(new TreePath[tps.size()]));
                                        }
                                        else {
                                            TreeStateMaintainer treeStateMaintainer = treeViewer.getTreeStateMaintainer();
                                            Object state = null;
                                            if(treeStateMaintainer != null) {
                                                try {
                                                    state = treeStateMaintainer.saveState();
                                                }
                                                catch(Exception e) {
                                                    logger.catchingSilent(e);
                                                }
                                            }
                                            for(TreePath tp : newTpToExpand) {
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
                    // The next level is queued: first the groups left by the synchronous search,
                    // then those found during this level.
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
            logger.catchingSilent(e);
        }
        finally {
            // The pending set is cleared when the thread ends, so those root elements are searched
            // synchronously again on the next filter call. A kill request ends with the thread.
            synchronized(pending) {
                maxDepthSearch = null;
                maxDepthSearchKill = false;
                treeViewer.getWidget().getFilterText().setPending(false);
            }
            synchronized(maxDepths) {
                // pending is changed under the maxDepths lock, matching addPending in select.
                pending.clear();
            }
        }
    }

    /**
     * Adds each path together with all its proper prefixes, so every ancestor row is expanded too.
     * Example: [R, A, B] yields [R], [R, A] and [R, A, B]; duplicates across paths are not
     * removed.
     */
    private List<TreePath> expandPaths(List<TreePath> newTpToExpand) {
        List<TreePath> tps = new ArrayList<>();
        for(TreePath tp : newTpToExpand) {
            for(int i = 0; i < tp.getSegmentCount() - 1; i++) {
                Object[] path = new Object[i + 1];
                for(int j = 0; j < i + 1; j++) {
                    path[j] = tp.getSegment(j);
                }
                tps.add(new TreePath(path));
            }
            tps.add(tp);
        }
        return tps;
    }
    
    /**
     * Removes duplicates and every path that is a prefix of a longer one, then leaves the list
     * shortest first. Example: [R, A], [R, A, B] and [R, C] become [R, C] and [R, A, B].
     */
    private void minimizeTreePathList(List<TreePath> newtps) {
        if(newtps.isEmpty())
            return;
        Collections.sort(newtps, new Comparator<TreePath>() {
            @Override
            public int compare(TreePath o1, TreePath o2) {
                // Longest first, so each comparison only has to test whether the later, shorter
                // path is a prefix of the earlier one.
                return Integer.compare(o2.getSegmentCount(), o1.getSegmentCount());
            }
        });
        boolean subpath;
        for(int i = 0; i < newtps.size() - 1; i++)
            for(int j = i + 1; j < newtps.size(); j++) {
                final TreePath tpi = newtps.get(i);
                final TreePath tpj = newtps.get(j);
                if(tpi.getSegmentCount() == tpj.getSegmentCount()) {
                    if(tpi.equals(tpj)) {
                        newtps.remove(j);
                        j--;
                    }
                }
                else if(tpi.getSegmentCount() > tpj.getSegmentCount()) {
                    subpath = true;
                    for(int k = 0; k < tpj.getSegmentCount(); k++) {
                        if(!tpi.getSegment(k).equals(tpj.getSegment(k))) {
                            subpath = false;
                            break;
                        }
                    }
                    if(subpath) {
                        newtps.remove(j);
                        j--;
                    }
                }
            }
        // Turns the longest-first order into shortest first.
        Collections.reverse(newtps);
    }

    /**
     * Content provider of the owning viewer; every child lookup in the search goes through it.
     */
    public IFilteredTreeContentProvider getContentProvider() {
        return treeViewer.getContentProvider();
    }
    
    /**
     * Supplies the owning viewer's label provider in place of the base class's.
     */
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
     * Changing the extension does not reset the caches, so entries stored under the earlier key
     * scheme stay until resetCache runs.
     */
    public void setExtension(IFilteredTreeViewerExtension extension) {
        this.extension = extension;
    }
    
    public IFilteredTreeViewerExtension getExtension() {
        return extension;
    }

}
