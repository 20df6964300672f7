/*
 * Supplies the rows of a filtered table viewer. isChecked defaults to false, so tables without
 * check boxes need not override it.
 */
package com.callerio.jeb.rcpclient.extensions.viewers;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Rows of a {@link FilteredTableViewer}.
 */
public interface IFilteredTableContentProvider extends IStructuredContentProvider {
    /**
     * @return true if the row's check box is checked, in a table with check boxes
     */
    default boolean isChecked(Object row) {
        return false;
    }
}
