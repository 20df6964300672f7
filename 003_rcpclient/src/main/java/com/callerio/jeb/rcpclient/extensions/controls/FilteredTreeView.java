/*
 * Supplies a scrollable tree and 250-pixel columns to AbstractFilteredView, in the way
 * FilteredTableView does for a table. Unlike the table, it adds no border or full-row selection
 * and does not turn on headers or grid lines.
 */
package com.callerio.jeb.rcpclient.extensions.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A tree under a filter field.
 */
public class FilteredTreeView extends AbstractFilteredView<Tree, TreeColumn, TreeItem> {
    public FilteredTreeView(Composite parent, int style, String[] headers) {
        super(parent, style, headers);
    }

    @Override
    protected Tree buildElement(int style) {
        // The caller's style bits are kept and scroll bars are added.
        return new Tree(this, style | SWT.H_SCROLL | SWT.V_SCROLL);
    }

    @Override
    protected TreeColumn buildColumn(String header) {
        TreeColumn column = new TreeColumn(getMainElement(), SWT.NONE);
        column.setText(header);
        column.setWidth(250);
        return column;
    }
}
