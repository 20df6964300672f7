/*
 * Supplies the table and column widgets that AbstractFilteredView asks for: a bordered, scrollable
 * table with full-row selection, visible headers and grid lines, and columns 150 pixels wide. It
 * also turns SWT selection events on rows into ITableEventListener callbacks.
 */
package com.callerio.jeb.rcpclient.extensions.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * A table under a filter field.
 */
public class FilteredTableView extends AbstractFilteredView<Table, TableColumn, TableItem> {
    public FilteredTableView(Composite parent, int style, String[] headers) {
        super(parent, style, headers);
    }

    @Override
    protected Table buildElement(int style) {
        // The caller's style bits, such as SWT.SINGLE or SWT.MULTI, are combined with the fixed
        // ones.
        Table table = new Table(this, style | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        return table;
    }

    @Override
    protected TableColumn buildColumn(String header) {
        TableColumn column = new TableColumn(getMainElement(), SWT.NONE);
        column.setText(header);
        column.setWidth(150);
        return column;
    }

    /**
     * @return the direction in which the table is sorted, SWT.NONE if it is not
     */
    public int getSortDirection() {
        return getMainElement().getSortDirection();
    }

    public void addTableEventListener(ITableEventListener listener) {
        getMainElement().addListener(SWT.Selection, e -> {
            TableItem item = (TableItem)e.item;
            // SWT sets detail to CHECK when the check box was clicked, so isSelected is false
            // then; the row element is taken from the item's data.
            listener.onTableEvent(item.getData(), e.detail != SWT.CHECK, item.getChecked());
        });
    }
}
