/*
 * Holds what the table fragments share: a content provider and a label provider given at
 * construction, and a viewer made only when a subclass calls buildFilteredViewer. Refresh, the
 * context menu, filter visibility and the selection all act on that viewer, so they need it built
 * first; copy checks for it instead. Copy turns the selected rows into CSV lines through the label
 * provider. Each subclass types rows back to R through isCorrectRow.
 */
package com.callerio.jeb.rcpclient.parts.units;

import com.callerio.jeb.client.api.IOperable;
import com.callerio.jeb.client.api.Operation;
import com.callerio.jeb.client.api.OperationRequest;
import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;
import com.callerio.jeb.rcpclient.extensions.controls.FilteredTableView;
import com.callerio.jeb.rcpclient.extensions.export.ExportUtil;
import com.callerio.jeb.rcpclient.extensions.export.IExportableData;
import com.callerio.jeb.rcpclient.extensions.viewers.DefaultCellLabelProvider;
import com.callerio.jeb.rcpclient.extensions.viewers.FilteredTableViewer;
import com.callerio.jeb.rcpclient.extensions.viewers.IFilteredTableContentProvider;
import com.callerio.jeb.rcpclient.operations.IContextMenu;
import com.callerio.jeb.util.events.IEvent;
import com.callerio.jeb.util.events.IEventListener;

import java.util.function.Predicate;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A fragment showing rows of its unit in a filtered table.
 *
 * @param <R> the type of a row
 */
public abstract class AbstractFilteredTableFragment<U extends IUnit, R> extends AbstractNotAddressableUnitFragment<U>
        implements IOperable {
    private IFilteredTableContentProvider provider;
    private DefaultCellLabelProvider labelProvider;
    /**
     * Null until buildFilteredViewer runs.
     */
    private FilteredTableViewer viewer;

    public AbstractFilteredTableFragment(Composite parent, int style, U unit, IRcpUnitView unitView,
            IRcpClientContext context, IFilteredTableContentProvider provider, DefaultCellLabelProvider labelProvider) {
        super(parent, style, unit, unitView, context);
        this.provider = provider;
        this.labelProvider = labelProvider;
    }

    public IFilteredTableContentProvider getProvider() {
        return provider;
    }

    /**
     * Sets the label provider of the table built next.
     */
    public void setLabelProvider(DefaultCellLabelProvider labelProvider) {
        this.labelProvider = labelProvider;
    }

    public FilteredTableViewer getViewer() {
        return viewer;
    }

    /**
     * Reads the rows again.
     */
    public void refresh() {
        // Needs buildFilteredViewer to have run, else the null viewer throws NullPointerException.
        viewer.refresh();
    }

    /**
     * Refreshes the viewer, on the UI thread, after each event of the unit that passes the filter;
     * the listener is removed when the viewer goes.
     */
    protected void setRefreshListener(FilteredTableViewer viewer, Predicate<IEvent> filter) {
        // Unit events may arrive off the UI thread, so the refresh is posted to the display rather
        // than run in the listener.
        IEventListener listener = e -> {
            if(filter.test(e)) {
                viewer.getControl().getDisplay().asyncExec(() -> {
                    // The control can be disposed between posting and running, and refreshing a
                    // disposed viewer would fail.
                    if(!viewer.getControl().isDisposed()) {
                        viewer.refresh();
                    }
                });
            }
        };
        unit.addListener(listener);
        // Removing the listener on dispose keeps the unit from calling into, and holding on to, a
        // viewer that is gone.
        viewer.getControl().addDisposeListener(e -> unit.removeListener(listener));
    }

    /**
     * Gives the table a context menu whose entries the provider gives each time it shows.
     */
    public void addContextMenu(IContextMenu menu) {
        // Uses the label provider held at this call and needs the viewer built.
        viewer.addContextMenu(labelProvider, new String[0], null, menu);
    }

    @Override
    public boolean verifyOperation(OperationRequest req) {
        // Only copy is offered, and only once the viewer exists and something is selected.
        return req.getOperation() == Operation.COPY && viewer != null && !viewer.getSelection().isEmpty();
    }

    /**
     * Copy puts the selected rows in the clipboard, one CSV line each, of the columns that the label
     * provider tells.
     */
    @Override
    public boolean doOperation(OperationRequest req) {
        // Guards callers that call this without checking verifyOperation first.
        if(!verifyOperation(req)) {
            return false;
        }
        // Cells are read from the current label provider, so the copied text matches what the
        // table shows.
        return ExportUtil.copyLinesToClipboard(new IExportableData() {
            @Override
            public int getColumns(Object row) {
                return labelProvider.getColumns(row);
            }

            @Override
            public String getStringAt(Object row, int key) {
                return labelProvider.getStringAt(row, key);
            }

            @Override
            public String exportElementToString(Object row) {
                // Each line gets as many fields as the label provider reports columns for that
                // row.
                return ExportUtil.buildCsvLine(this, row, getColumns(row));
            }
        }, ((IStructuredSelection)viewer.getSelection()).toList());
    }

    /**
     * Builds the table of the rows, the unit being its input.
     *
     * @param style style of the table
     * @param multiSelection true if several rows may be selected
     */
    protected FilteredTableViewer buildFilteredViewer(Composite container, String[] headers, int style,
            boolean multiSelection) {
        // The selection mode is ORed into the caller's style: SWT.NONE with multiSelection true
        // gives SWT.MULTI.
        FilteredTableView view = new FilteredTableView(container, style | (multiSelection ? SWT.MULTI : SWT.SINGLE),
                headers);
        viewer = new FilteredTableViewer(view);
        // Both providers are set before the input, because setting the input makes the viewer ask
        // the content provider for rows.
        viewer.setContentProvider(provider);
        viewer.setLabelProvider(labelProvider);
        viewer.setInput(unit);
        // Focus given to the fragment then goes to the table.
        setPrimaryWidget(view.getMainElement());
        return viewer;
    }

    /**
     * Shows or hides the filter field.
     *
     * @param focus true to give the focus to the shown filter field
     */
    public void setFilterVisibility(boolean visible, boolean focus) {
        viewer.getControl().setFilterVisibility(visible);
        if(visible && focus) {
            viewer.getControl().getFilterText().setFocus();
        }
    }

    /**
     * @return true if the object is a row of this table
     */
    protected abstract boolean isCorrectRow(Object obj);

    /**
     * @return the first selected row, null if none is selected
     */
    protected Object getSelectedRawRow() {
        Object obj = ((IStructuredSelection)viewer.getSelection()).getFirstElement();
        // An element of another type counts as no selection, so subclasses can cast the result to
        // R.
        return obj != null && isCorrectRow(obj) ? obj : null;
    }

    public abstract R getSelectedRow();

    /**
     * @return null: rows have no address
     */
    @Override
    public String getActiveAddress(AddressConversionPrecision precision) {
        return null;
    }
}
