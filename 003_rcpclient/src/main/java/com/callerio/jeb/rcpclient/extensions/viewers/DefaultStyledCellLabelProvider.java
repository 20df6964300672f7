/*
 * Like DefaultCellLabelProvider, but for styled cells; getRowElements() gives a whole row at once.
 */
package com.callerio.jeb.rcpclient.extensions.viewers;

import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

/**
 * Label provider of the cells of a tree or table that subclasses may style (colors, icon) before
 * calling {@link #update(ViewerCell)}: the text of a cell is the string of its row at its column.
 */
public abstract class DefaultStyledCellLabelProvider extends StyledCellLabelProvider {
    /**
     * @param key the column index
     * @return the cell's text, null for an empty cell
     */
    public abstract String getStringAt(Object element, int key);

    /**
     * @return the texts of the row's cells, in the order of the columns
     */
    public abstract Object[] getRowElements(Object element);

    @Override
    public void update(ViewerCell cell) {
        String s = getStringAt(cell.getElement(), cell.getColumnIndex());
        // The text is set before super.update(), so the styled provider draws this text with its
        // styles.
        cell.setText(s == null ? "" : s);
        super.update(cell);
    }
}
