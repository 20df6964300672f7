/*
 * Base of dialogs that list a native unit's items in a single-selection filtered table and return
 * the one chosen. Subclasses supply the rows through getElements and the text of each cell through
 * getCell; both are called only once the table is built. OK and a double-click both go through
 * onConfirm, which closes the dialog only when a row is selected. open() then returns that row, or
 * null after a cancel.
 */
package com.callerio.jeb.rcpclient.dialogs.nativecode;

import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.extensions.controls.FilteredTableView;
import com.callerio.jeb.rcpclient.extensions.viewers.DefaultCellLabelProvider;
import com.callerio.jeb.rcpclient.extensions.viewers.FilteredTableViewer;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Items of a native unit in a filtered table, one of which is chosen by a double-click or OK.
 * {@link #open()} gives it back, null if the dialog was cancelled.
 *
 * @param <T> the items' type
 */
abstract class NativeChooserDialog<T> extends JebDialog {
    private String[] headers;
    private FilteredTableViewer viewer;
    private T chosen;

    NativeChooserDialog(Shell parent, String caption, String[] headers) {
        super(parent, caption, true, true);
        this.headers = headers;
    }

    protected abstract List<? extends T> getElements();

    protected abstract String getCell(T element, int column);

    @Override
    public T open() {
        super.open();
        return chosen;
    }

    @Override
    protected void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent);
        FilteredTableView ft = new FilteredTableView(parent, SWT.SINGLE, headers);
        ft.setLayoutData(UIUtil.createGridDataFill(true, true));
        viewer = new FilteredTableViewer(ft);
        // The content provider ignores its input and asks getElements for the rows, so the list is
        // read when setInput runs below.
        viewer.setContentProvider(input -> getElements().toArray());
        viewer.setLabelProvider(new DefaultCellLabelProvider() {
            @SuppressWarnings("unchecked")
            @Override
            public String getStringAt(Object element, int key) {
                return getCell((T)element, key);
            }
        });
        viewer.setInput(headers);
        // A double-click confirms the same way OK does, with the same check that a row is
        // selected.
        viewer.addDoubleClickListener(e -> onConfirm());
        createOkayCancelButtons(parent);
    }

    /** Stays open while no item is selected. */
    @SuppressWarnings("unchecked")
    @Override
    protected void onConfirm() {
        chosen = (T)((IStructuredSelection)viewer.getSelection()).getFirstElement();
        if(chosen != null) {
            super.onConfirm();
        }
    }
}
