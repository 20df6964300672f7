/*
 * Shows a data frame's rows in a filtered table, one column per column name. The constructor hands
 * the parent a content provider and a label provider that both read straight from the frame, then
 * builds the viewer with the names as headers and with several rows selectable.
 */
package com.callerio.jeb.rcpclient.parts.units;

import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;
import com.callerio.jeb.rcpclient.extensions.viewers.DefaultCellLabelProvider;
import com.callerio.jeb.rcpclient.util.DataFrame;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A fragment showing a data frame made from its unit.
 */
public abstract class AbstractDataFrameFragment<T extends IUnit> extends AbstractFilteredTableFragment<T, DataFrame.Row> {
    private DataFrame df;

    public AbstractDataFrameFragment(Composite parent, int style, T unit, IRcpUnitView unitView,
            IRcpClientContext context, DataFrame df) {
        // The content provider ignores its input, which is the unit, and always returns the
        // frame's rows.
        super(parent, style, unit, unitView, context, input -> df.getRows().toArray(), new DefaultCellLabelProvider() {
            @Override
            public int getColumns(Object row) {
                return df.getColumnNames().size();
            }

            @Override
            public String getStringAt(Object element, int key) {
                DataFrame.Row row = (DataFrame.Row)element;
                // A row shorter than the header list gives null for the missing cells: with 3
                // column names and a row of 2 values, key 2 gives null.
                return key < row.values.size() ? row.values.get(key) : null;
            }
        });
        this.df = df;
        setLayout(new FillLayout());
        buildFilteredViewer(this, df.getColumnNames().toArray(new String[0]), SWT.NONE, true);
    }

    public int getRowCount() {
        return df.getRows().size();
    }

    @Override
    protected boolean isCorrectRow(Object obj) {
        return obj instanceof DataFrame.Row;
    }

    @Override
    public DataFrame.Row getSelectedRow() {
        return (DataFrame.Row)getSelectedRawRow();
    }
}
