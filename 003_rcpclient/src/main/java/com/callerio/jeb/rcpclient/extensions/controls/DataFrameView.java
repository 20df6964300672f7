/*
 * Shows a DataFrame's rows in a JFace viewer placed on the table that the superclass builds. The
 * table headers are the frame's column names, with "#" in front when row numbers are shown. The
 * content provider reads the frame's rows on every refresh, so callers change the frame and then
 * call refresh. The inner label provider gives cell text both to the table and to the Copy and CSV
 * export actions, so shown and exported text match.
 */
package com.callerio.jeb.rcpclient.extensions.controls;

import com.callerio.jeb.rcpclient.extensions.export.ExportUtil;
import com.callerio.jeb.rcpclient.extensions.export.IExportableData;
import com.callerio.jeb.rcpclient.extensions.viewers.DefaultCellLabelProvider;
import com.callerio.jeb.rcpclient.extensions.viewers.FilteredTableViewer;
import com.callerio.jeb.rcpclient.extensions.viewers.IFilteredTableContentProvider;
import com.callerio.jeb.rcpclient.util.DataFrame;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

/**
 * A table showing a {@link DataFrame}, under a filter field that Ctrl+F shows and hides. The
 * frame's rows are read again on {@link #refresh()}.
 */
public class DataFrameView extends FilteredTableView {
    /**
     * Used only to log failures of the CSV export.
     */
    private static final ILogger logger = GlobalLog.getLogger(DataFrameView.class);

    /**
     * The frame shown; selection positions and row numbers are looked up in its rows list.
     */
    private DataFrame df;
    /**
     * When true, table column 0 holds the row number and every frame column is shifted one to the
     * right.
     */
    private boolean displayIndex;
    private FilteredTableViewer viewer;
    /**
     * Set by disableFilters or setDisabledFilterToggle and checked by the Ctrl+F listener.
     */
    private boolean disabledFilterToggle;
    /**
     * Widths of hidden columns, saved on hide and restored on show; allocated on the first
     * setColumnVisible call, with one slot per table column.
     */
    private int[] columnWidths;

    public DataFrameView(Composite parent, DataFrame df, boolean displayIndex) {
        // Single-row selection.
        this(parent, df, displayIndex, false);
    }

    /**
     * @param displayIndex true to show the row numbers in a first column
     * @param multiSelection true to allow the selection of several rows
     */
    public DataFrameView(Composite parent, DataFrame df, boolean displayIndex, boolean multiSelection) {
        // The headers come from a static helper because the superclass constructor needs them and
        // nothing of this object can be used before it runs.
        super(parent, multiSelection ? SWT.MULTI : SWT.SINGLE, buildHeaders(df, displayIndex));
        this.df = df;
        this.displayIndex = displayIndex;
        viewer = new FilteredTableViewer(this);
        viewer.setContentProvider(new IFilteredTableContentProvider() {
            @Override
            public Object[] getElements(Object inputElement) {
                // Reading the rows on every call is what lets refresh pick up rows added to or
                // removed from the frame after construction.
                return df.getRows().toArray();
            }
        });
        viewer.setLabelProvider(new LabelProvider());
        // The frame is the input, but the content provider reads df directly and ignores the input
        // element.
        viewer.setInput(df);
        if(displayIndex) {
            // Makes the row-number column narrower than the 150 pixels that
            // FilteredTableView.buildColumn gives every column.
            getTable().getColumn(0).setWidth(50);
        }
        getTable().addListener(SWT.KeyDown, e -> {
            // MOD1 is the platform's main modifier key; each press flips the field's current
            // visibility, and the key does nothing once the toggle is disabled.
            if(e.keyCode == 'f' && (e.stateMask & SWT.MOD1) != 0 && !disabledFilterToggle) {
                setFilterVisibility(!getFilterText().isVisible());
            }
        });
    }

    /**
     * Example: columns Address and Label with displayIndex give {"#", "Address", "Label"}; the CSV
     * export reuses this, so the file's header matches the table's columns.
     */
    private static String[] buildHeaders(DataFrame df, boolean displayIndex) {
        List<String> headers = new ArrayList<>();
        if(displayIndex) {
            headers.add("#");
        }
        headers.addAll(df.getColumnNames());
        return headers.toArray(new String[0]);
    }

    /**
     * Maps a row and a table column index to text; as IExportableData it also serves the copy and
     * export actions.
     */
    class LabelProvider extends DefaultCellLabelProvider implements IExportableData {
        @Override
        public String getStringAt(Object element, int key) {
            DataFrame.Row row = (DataFrame.Row)element;
            if(displayIndex) {
                if(key == 0) {
                    // The number is the row's 1-based position in the whole frame, found by a
                    // linear indexOf, so the third frame row shows 3 even when the filter hides
                    // earlier rows.
                    return "" + (df.getRows().indexOf(row) + 1);
                }
                // Converts the table column to a frame column: with the index column, table column
                // 2 reads row value 1.
                key--;
            }
            // A row with fewer values than there are columns gives null for the missing cells, and
            // ExportUtil leaves those empty.
            Object v = key < row.values.size() ? row.values.get(key) : null;
            return v == null ? null : v.toString();
        }

        @Override
        public void update(ViewerCell cell) {
            super.update(cell);
            // The row's image goes on the first frame column, which is table column 1 when row
            // numbers are shown.
            if(cell.getColumnIndex() == (displayIndex ? 1 : 0)) {
                cell.setImage(((DataFrame.Row)cell.getElement()).image);
            }
        }

        @Override
        public int getColumns(Object row) {
            // Export covers every table column, including the row-number column and hidden
            // columns.
            return getTable().getColumnCount();
        }

        @Override
        public String exportElementToString(Object row) {
            return ExportUtil.buildCsvLine(this, row, getColumns(row));
        }
    }

    public Table getTable() {
        return getMainElement();
    }

    /**
     * Needed after any change to the frame's rows, since the viewer rereads them only here.
     */
    public void refresh() {
        viewer.refresh();
    }

    public ISelection getSelection() {
        return viewer.getSelection();
    }

    /**
     * @return the indexes in the frame of the selected rows
     */
    public List<Integer> getSelectedRows() {
        List<Integer> r = new ArrayList<>();
        // Each selected element is a Row of the frame; a row no longer in the frame yields -1 from
        // indexOf.
        for(Object o : ((IStructuredSelection)viewer.getSelection()).toList()) {
            r.add(df.getRows().indexOf(o));
        }
        return r;
    }

    /**
     * @return the index in the frame of the first selected row, -1 if none is selected
     */
    public int getSelectionIndex() {
        List<Integer> rows = getSelectedRows();
        return rows.isEmpty() ? -1 : rows.get(0);
    }

    public void addSelectionListener(SelectionListener listener) {
        getTable().addSelectionListener(listener);
    }

    public void addDoubleClickListener(IDoubleClickListener listener) {
        viewer.addDoubleClickListener(listener);
    }

    /**
     * Hides the filter field for good.
     */
    public void disableFilters() {
        // Both steps are needed, because hiding alone would let Ctrl+F show the field again.
        setFilterVisibility(false);
        setDisabledFilterToggle(true);
    }

    /**
     * @param disabled true to keep Ctrl+F from showing or hiding the filter field
     */
    public void setDisabledFilterToggle(boolean disabled) {
        disabledFilterToggle = disabled;
    }

    /**
     * Shows or hides a column; a hidden column keeps its width for when it shows again.
     */
    public void setColumnVisible(boolean visible, int index) {
        if(columnWidths == null) {
            columnWidths = new int[getTable().getColumnCount()];
        }
        // A column counts as shown while its width is above zero; asking for the state it already
        // has returns at once, so a second hide does not overwrite the saved width with 0.
        if(visible == (getTable().getColumn(index).getWidth() > 0)) {
            return;
        }
        if(visible) {
            getTable().getColumn(index).setWidth(columnWidths[index]);
        }
        else {
            // The width must be saved before it is zeroed, or the column could not be restored.
            columnWidths[index] = getTable().getColumn(index).getWidth();
            getTable().getColumn(index).setWidth(0);
        }
        // A hidden column is made non-resizable so the user cannot drag it open.
        getTable().getColumn(index).setResizable(visible);
    }

    /**
     * Adds a context menu to copy the selected rows and export all rows as CSV.
     */
    public void addExtraEntriesToContextMenu() {
        // The cast holds because the constructor always sets a LabelProvider on the viewer.
        LabelProvider labels = (LabelProvider)viewer.getLabelProvider();
        MenuManager menuMgr = new MenuManager();
        menuMgr.add(new Action("Copy") {
            @Override
            public void run() {
                // Copies only the selected rows, as CSV lines built by the label provider.
                ExportUtil.copyLinesToClipboard(labels, ((IStructuredSelection)viewer.getSelection()).toList());
            }
        });
        menuMgr.add(new Action("Export to CSV...") {
            @Override
            public void run() {
                try {
                    // Writes every frame row, including rows the filter hides, under the same
                    // headers as the table; null proposes no file name.
                    ExportUtil.exportToCsvFile(getShell(), labels, buildHeaders(df, displayIndex), null, df.getRows());
                }
                catch(IOException e) {
                    // A write failure is only logged.
                    logger.catching(e);
                }
            }
        });
        getTable().setMenu(menuMgr.createContextMenu(getTable()));
    }
}
