/*
 * Shows a tree that keeps only the nodes matching a typed pattern. Each applied filter string is
 * set on the pattern, then the tree is refreshed. A viewer filter then asks matches about every
 * node. A node passes when one of its cell texts matches or when any descendant passes, so the
 * ancestors of each hit stay visible.
 */
package com.callerio.jeb.rcpclient.extensions.viewers;

import com.callerio.jeb.rcpclient.extensions.controls.FilteredTreeView;
import com.callerio.jeb.rcpclient.util.regex.IPattern;
import com.callerio.jeb.rcpclient.util.regex.SimplePattern;

import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Composite;

/**
 * A tree viewer whose filter field holds a pattern: the nodes shown are those with a cell matching
 * it, and their ancestors.
 */
public class PatternTreeViewer extends FilteredTreeViewer {
    /**
     * Set by the filter listener and read by matches; never null after construction.
     */
    private IPattern pattern;

    /**
     * @param headers the column titles, or null for a tree without columns
     * @param pattern the pattern object the filter string goes to, or null for a
     *            {@link SimplePattern}
     * @param expandOnFilter true to expand the whole tree when the filter changes, so that the
     *            matching nodes show
     */
    public PatternTreeViewer(Composite parent, int style, String[] headers, IPattern pattern,
            boolean expandOnFilter) {
        super(new FilteredTreeView(parent, style, headers));
        this.pattern = pattern != null ? pattern : new SimplePattern("");
        viewer.addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer v, Object parentElement, Object element) {
                return matches(element);
            }
        });
        widget.getFilterText().addApplyFilterListener(e -> {
            try {
                this.pattern.setPattern((String)e.data);
            }
            catch(PatternSyntaxException ex) {
                // An invalid pattern only marks the field: the tree is not refreshed or expanded.
                widget.getFilterText().setStatus(false);
                return;
            }
            viewer.refresh();
            if(expandOnFilter) {
                viewer.expandAll();
            }
        });
    }

    private boolean matches(Object element) {
        // At least one column is tested, so a tree without headers still checks its label text.
        int columns = Math.max(1, widget.getMainElement().getColumnCount());
        // A styled provider gives the whole row at once; a null entry or a column past the array's
        // end counts as no text.
        Object[] texts = getLabelProvider() instanceof DefaultStyledCellLabelProvider
                ? ((DefaultStyledCellLabelProvider)getLabelProvider()).getRowElements(element) : null;
        for(int i = 0; i < columns; i++) {
            String s = null;
            if(texts != null) {
                s = i < texts.length && texts[i] != null ? texts[i].toString() : null;
            }
            else if(getLabelProvider() instanceof DefaultCellLabelProvider) {
                s = ((DefaultCellLabelProvider)getLabelProvider()).getStringAt(element, i);
            }
            if(s != null && pattern.match(s)) {
                return true;
            }
        }
        // The recursion makes a parent pass when any descendant matches, so a refresh can visit a
        // node again for each of its ancestors.
        for(Object child : getContentProvider().getChildren(element)) {
            if(matches(child)) {
                return true;
            }
        }
        return false;
    }
}
