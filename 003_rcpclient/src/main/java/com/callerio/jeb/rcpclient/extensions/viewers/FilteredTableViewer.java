/*
 * Wraps a FilteredTableView table in a JFace TableViewer and adds two features. The first is a
 * filter whose pattern comes from the view's filter field. The second is sorting by clicking
 * column titles. Both read cells through the stored DefaultCellLabelProvider, so
 * setLabelProvider() must be called before rows are filtered or sorted. setContentProvider() and
 * setInput() then feed the rows. addContextMenu() can add an export of the rows currently shown.
 */
package com.callerio.jeb.rcpclient.extensions.viewers;

import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.controls.AbstractFilteredView;
import com.callerio.jeb.rcpclient.extensions.controls.FilteredTableView;
import com.callerio.jeb.rcpclient.extensions.export.ExportUtil;
import com.callerio.jeb.rcpclient.extensions.export.IExportableData;
import com.callerio.jeb.rcpclient.operations.ContextMenu;
import com.callerio.jeb.rcpclient.operations.IContextMenu;
import com.callerio.jeb.rcpclient.util.regex.IPattern;
import com.callerio.jeb.rcpclient.util.regex.SimplePattern;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Viewer of a {@link FilteredTableView}: the rows shown are those with a cell matching the filter
 * field's pattern; a click on a column title sorts the rows by that column, up, down, then no
 * more.
 */
public class FilteredTableViewer {
    private FilteredTableView widget;
    private TableViewer viewer;
    /**
     * Shared by the viewer, the filter, the sort comparator and getLabelProvider().
     */
    private DefaultCellLabelProvider labelProvider;
    /**
     * Starts with an empty pattern and is changed in place by the filter field's listener.
     */
    private IPattern pattern = new SimplePattern("");

    public FilteredTableViewer(FilteredTableView widget) {
        this.widget = widget;
        viewer = buildViewer(widget, false);
        viewer.addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer v, Object parentElement, Object element) {
                // At least column 0 is checked, even when the table declares no columns. A row
                // stays if any of its cells matches.
                for(int i = 0; i < Math.max(1, widget.getMainElement().getColumnCount()); i++) {
                    String s = labelProvider.getStringAt(element, i);
                    // Empty (null) cells never match.
                    if(s != null && pattern.match(s)) {
                        return true;
                    }
                }
                return false;
            }
        });
        // On an invalid pattern the field is marked in error and the viewer is not refreshed.
        widget.getFilterText().addApplyFilterListener(e -> {
            try {
                pattern.setPattern((String)e.data);
            }
            catch(PatternSyntaxException ex) {
                widget.getFilterText().setStatus(false);
                return;
            }
            viewer.refresh();
        });
        Table table = widget.getMainElement();
        for(TableColumn column : table.getColumns()) {
            // Only the columns present when the viewer is built get a sort listener.
            column.addListener(SWT.Selection, e -> sortBy(column));
        }
    }

    protected TableViewer buildViewer(AbstractFilteredView<Table, TableColumn, TableItem> widget, boolean shadow) {
        Table table = widget.getMainElement();
        // A table with the SWT.CHECK style gets a CheckboxTableViewer, which
        // setCheckStateProvider() casts to.
        return (table.getStyle() & SWT.CHECK) != 0 ? new CheckboxTableViewer(table) : new TableViewer(table);
    }

    private void sortBy(TableColumn column) {
        Table table = widget.getMainElement();
        // A different column starts at UP; the same column goes from UP to DOWN; any other state
        // of the same column gives NONE.
        int direction = table.getSortColumn() != column ? SWT.UP
                : table.getSortDirection() == SWT.UP ? SWT.DOWN : SWT.NONE;
        table.setSortColumn(column);
        table.setSortDirection(direction);
        if(direction == SWT.NONE) {
            // Without a comparator the rows keep the content provider's order.
            viewer.setComparator(null);
            return;
        }
        // The index is fixed when the comparator is built, so it stays with this column.
        int index = table.indexOf(column);
        viewer.setComparator(new ViewerComparator() {
            @Override
            public int compare(Viewer v, Object e1, Object e2) {
                String s1 = labelProvider.getStringAt(e1, index);
                String s2 = labelProvider.getStringAt(e2, index);
                // The comparison ignores case, and String.valueOf turns a null cell into the text
                // "null", which is then sorted as such.
                int r = String.valueOf(s1).compareToIgnoreCase(String.valueOf(s2));
                // DOWN reverses the order by negating the result.
                return direction == SWT.UP ? r : -r;
            }
        });
    }

    public FilteredTableView getControl() {
        return widget;
    }

    public void setContentProvider(IFilteredTableContentProvider provider) {
        viewer.setContentProvider(provider);
    }

    /**
     * For a table with check boxes.
     */
    public void setCheckStateProvider(ICheckStateProvider provider) {
        ((CheckboxTableViewer)viewer).setCheckStateProvider(provider);
    }

    public void setLabelProvider(DefaultCellLabelProvider labelProvider) {
        // The field is kept in step with the viewer, because the filter and the comparator read
        // cells through it.
        this.labelProvider = labelProvider;
        viewer.setLabelProvider(labelProvider);
    }

    public DefaultCellLabelProvider getLabelProvider() {
        return labelProvider;
    }

    public void setInput(Object input) {
        viewer.setInput(input);
    }

    public void refresh() {
        viewer.refresh();
    }

    public ISelection getSelection() {
        return viewer.getSelection();
    }

    /**
     * @return the index of the first selected row in the table, -1 if none is selected
     */
    public int getSelectionIndex() {
        return widget.getMainElement().getSelectionIndex();
    }

    public ViewerComparator getComparator() {
        return viewer.getComparator();
    }

    public void addDoubleClickListener(IDoubleClickListener listener) {
        viewer.addDoubleClickListener(listener);
    }

    /**
     * Gives the table a context menu: the entries of the provider, then, if the label provider is
     * an {@link IExportableData}, an entry to export the rows shown to a CSV file.
     *
     * @param header the column names written first in the file, none if it is empty
     * @param fileName the name first proposed for the file, may be null
     */
    public void addContextMenu(DefaultCellLabelProvider labelProvider, String[] header, String fileName,
            IContextMenu provider) {
        // The provider's entries always come first, and the export entry is added after a
        // separator.
        new ContextMenu(viewer.getControl()).addContextMenu(menuMgr -> {
            provider.fillContextMenu(menuMgr);
            // This tests the labelProvider parameter, not the field, so the export can use a
            // different provider.
            if(labelProvider instanceof IExportableData) {
                menuMgr.add(new Separator());
                menuMgr.add(new Action("Export to CSV...") {
                    @Override
                    public void run() {
                        List<Object> rows = new ArrayList<>();
                        // The table items give the rows as shown, filtered and in sorted order.
                        for(TableItem item : viewer.getTable().getItems()) {
                            rows.add(item.getData());
                        }
                        try {
                            ExportUtil.exportToCsvFile(viewer.getControl().getShell(), (IExportableData)labelProvider,
                                    header, fileName, rows);
                        }
                        catch(IOException e) {
                            // A write failure is shown to the user rather than thrown.
                            UI.error(e.toString());
                        }
                    }
                });
            }
        });
    }
}
