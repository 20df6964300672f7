/*
 * Base class for table cell labels: update() asks the subclass for the string of a row at a column
 * index and puts it in the cell. Exporting relies on getColumns().
 */
package com.callerio.jeb.rcpclient.extensions.viewers;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

/**
 * Label provider of the cells of a table: the text of a cell is the string of its row at its
 * column.
 */
public abstract class DefaultCellLabelProvider extends CellLabelProvider {
    /**
     * @param key the column index
     * @return the cell's text, null for an empty cell
     */
    public abstract String getStringAt(Object element, int key);

    /**
     * @return the count of the row's columns that are copied or exported, 0 (none) unless the
     *         provider tells
     */
    public int getColumns(Object row) {
        // Subclasses that support copying or exporting override this.
        return 0;
    }

    @Override
    public void update(ViewerCell cell) {
        String s = getStringAt(cell.getElement(), cell.getColumnIndex());
        // A null string shows as an empty cell.
        cell.setText(s == null ? "" : s);
    }
}
