// Stand-in for the analysis engine: a table document.
package com.callerio.jeb.core.output.table;

import com.callerio.jeb.core.output.IGenericDocument;

import java.util.List;

public interface ITableDocument extends IGenericDocument {
    List<String> getColumnLabels();

    int getRowCount();

    /** The rows, each holding one cell text per column. */
    List<List<String>> getRows();
}
