/*
 * Adapts the content provider's per-row checked flag to the checkbox viewer's check state
 * interface.
 */
package com.callerio.jeb.rcpclient.extensions.viewers;

import org.eclipse.jface.viewers.ICheckStateProvider;

/**
 * Check states of the rows of a table with check boxes, as its content provider tells them.
 */
public class DefaultCheckStateProvider implements ICheckStateProvider {
    private IFilteredTableContentProvider provider;

    public DefaultCheckStateProvider(IFilteredTableContentProvider provider) {
        this.provider = provider;
    }

    @Override
    public boolean isChecked(Object element) {
        return provider.isChecked(element);
    }

    @Override
    public boolean isGrayed(Object element) {
        // Rows are always shown fully checked or unchecked, never grayed.
        return false;
    }
}
