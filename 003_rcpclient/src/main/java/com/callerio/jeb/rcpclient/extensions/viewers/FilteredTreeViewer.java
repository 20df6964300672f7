/*
 * Wraps the tree of a FilteredTreeView in a JFace TreeViewer and passes calls through to it. It
 * keeps the content and label providers it was given so that callers can read them back.
 */
package com.callerio.jeb.rcpclient.extensions.viewers;

import com.callerio.jeb.rcpclient.extensions.controls.FilteredTreeView;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Viewer of a {@link FilteredTreeView}.
 */
public class FilteredTreeViewer {
    protected FilteredTreeView widget;
    protected TreeViewer viewer;
    /**
     * Kept only so that getContentProvider() can return it.
     */
    private IFilteredTreeContentProvider contentProvider;
    private CellLabelProvider labelProvider;

    public FilteredTreeViewer(FilteredTreeView widget) {
        this.widget = widget;
        // The viewer is built on the view's own tree, so both show the same rows.
        viewer = new TreeViewer(widget.getMainElement());
    }

    public FilteredTreeView getFilteredTreeWidget() {
        return widget;
    }

    /**
     * Shows the column titles and the row lines, as a table does.
     */
    public void displayTreeAsTable() {
        // Both calls act on the SWT tree itself, not on the viewer.
        widget.getMainElement().setHeaderVisible(true);
        widget.getMainElement().setLinesVisible(true);
    }

    public void setContentProvider(IFilteredTreeContentProvider contentProvider) {
        this.contentProvider = contentProvider;
        viewer.setContentProvider(contentProvider);
    }

    public IFilteredTreeContentProvider getContentProvider() {
        return contentProvider;
    }

    /**
     * @param labelProvider a {@link DefaultCellLabelProvider} or a
     *            {@link DefaultStyledCellLabelProvider}
     */
    public void setLabelProvider(CellLabelProvider labelProvider) {
        this.labelProvider = labelProvider;
        // Any CellLabelProvider is accepted, styled ones included; it is kept for
        // getLabelProvider().
        viewer.setLabelProvider(labelProvider);
    }

    public CellLabelProvider getLabelProvider() {
        return labelProvider;
    }

    public void setInput(Object input) {
        viewer.setInput(input);
    }

    public void expandAll() {
        viewer.expandAll();
    }

    /**
     * Expands the tree down to the level (1: the roots are shown, 2: their children too...).
     */
    public void expandToLevel(int level) {
        // The level is passed to TreeViewer.expandToLevel as is.
        viewer.expandToLevel(level);
    }

    public void setSelection(ISelection selection, boolean reveal) {
        // reveal true also scrolls the tree to show the selection.
        viewer.setSelection(selection, reveal);
    }

    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        viewer.addSelectionChangedListener(listener);
    }

    public void addDoubleClickListener(IDoubleClickListener listener) {
        viewer.addDoubleClickListener(listener);
    }
}
