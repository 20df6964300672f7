package com.callerio.jeb.rcpclient.extensions.controls;

/**
 * Told when a row of a {@link FilteredTableView} is selected or its check box clicked.
 */
public interface ITableEventListener {
    /**
     * @param row the row's element
     * @param isSelected true if the row was selected, false if its check box was clicked
     * @param isChecked whether the row's check box is checked
     */
    void onTableEvent(Object row, boolean isSelected, boolean isChecked);
}
