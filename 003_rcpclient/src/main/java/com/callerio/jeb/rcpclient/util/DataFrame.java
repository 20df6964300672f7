package com.callerio.jeb.rcpclient.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Rows of values under named columns.
 */
public class DataFrame {
    /**
     * A row: its values, one per column, an image and the object it stands for.
     */
    public static class Row {
        public List<String> values;
        public Image image;
        public Object data;

        public Row(List<String> values, Image image, Object data) {
            this.values = values;
            this.image = image;
            this.data = data;
        }
    }

    private List<String> columnNames;
    private List<Row> rows = new ArrayList<>();

    public DataFrame(String... columnNames) {
        this.columnNames = Arrays.asList(columnNames);
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public void addRow(Row row) {
        rows.add(row);
    }

    /**
     * Adds a row of these values, as strings, without image or object.
     */
    public void addRow(Object... values) {
        List<String> strings = new ArrayList<>();
        for(Object v : values) {
            strings.add(v == null ? null : v.toString());
        }
        addRow(new Row(strings, null, null));
    }

    public void clear() {
        rows.clear();
    }

    public List<Row> getRows() {
        return rows;
    }
}
