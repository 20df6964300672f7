package com.callerio.jeb.rcpclient.extensions.export;

/**
 * Rows that can be copied or exported as text, one line per row.
 */
public interface IExportableData {
    /**
     * @return the count of the row's exported columns
     */
    int getColumns(Object row);

    /**
     * @param key the column index
     * @return the text of the row's column, null for an empty cell
     */
    String getStringAt(Object row, int key);

    /**
     * @return the row as a line of text
     */
    String exportElementToString(Object row);
}
