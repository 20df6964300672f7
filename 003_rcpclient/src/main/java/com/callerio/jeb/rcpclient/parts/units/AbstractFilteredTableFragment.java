package com.callerio.jeb.rcpclient.parts.units;

import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;
import com.callerio.jeb.rcpclient.extensions.controls.FilteredTableView;
import com.callerio.jeb.rcpclient.extensions.viewers.DefaultCellLabelProvider;
import com.callerio.jeb.rcpclient.extensions.viewers.FilteredTableViewer;
import com.callerio.jeb.rcpclient.extensions.viewers.IFilteredTableContentProvider;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A fragment showing rows of its unit in a filtered table.
 *
 * @param <R> the type of a row
 */
public abstract class AbstractFilteredTableFragment<U extends IUnit, R> extends AbstractNotAddressableUnitFragment<U> {
    private IFilteredTableContentProvider provider;
    private DefaultCellLabelProvider labelProvider;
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
     * Builds the table of the rows, the unit being its input.
     *
     * @param style style of the table
     * @param multiSelection true if several rows may be selected
     */
    protected FilteredTableViewer buildFilteredViewer(Composite container, String[] headers, int style,
            boolean multiSelection) {
        FilteredTableView view = new FilteredTableView(container, style | (multiSelection ? SWT.MULTI : SWT.SINGLE),
                headers);
        viewer = new FilteredTableViewer(view);
        viewer.setContentProvider(provider);
        viewer.setLabelProvider(labelProvider);
        viewer.setInput(unit);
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
