// Stand-in for the analysis engine: a table document built row by row.
package com.callerio.jeb.core.output.table.impl;

import com.callerio.jeb.core.output.table.ITableDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StaticTableDocument implements ITableDocument {
    private final List<String> columnLabels;
    private final List<List<String>> rows = new ArrayList<>();

    public StaticTableDocument(String... columnLabels) {
        this.columnLabels = Arrays.asList(columnLabels);
    }

    public void addRow(String... cells) {
        rows.add(Arrays.asList(cells));
    }

    @Override
    public List<String> getColumnLabels() {
        return columnLabels;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public List<List<String>> getRows() {
        return rows;
    }

    @Override
    public void dispose() {
    }
}
