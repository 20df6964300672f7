/*
 * Shows a table of rows and turns the user's pick into a row index. open() resets the index, the
 * base class runs the dialog until it closes, and onConfirm records the selection just before
 * closing. OK and a double-click on a row both take that path, while Cancel leaves -1. The frame
 * must be set before open() because createContents builds the view from it.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.extensions.controls.DataFrameView;
import com.callerio.jeb.rcpclient.util.DataFrame;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A modeless dialog showing a {@link DataFrame} in a table, under a message. OK (or a
 * double-click on a row) closes it on the selected row, whose index {@link #open()} returns.
 */
public class DataFrameDialog extends JebDialog {
    private boolean multiSelection;
    private DataFrame df;
    private DataFrameView dfv;
    private String message;
    private Label wMessage;
    private int selectedIndex = -1;

    /**
     * @param multiSelection true to allow the selection of several rows
     */
    public DataFrameDialog(Shell parent, String caption, boolean multiSelection, String dlgInternalName) {
        // Resizable and not modal; the base class's open() still runs its own event loop until the
        // dialog closes.
        super(parent, caption, true, false, dlgInternalName);
        this.multiSelection = multiSelection;
    }

    /**
     * @return the index of the row selected when OK closed the dialog, -1 if it was closed
     *         otherwise
     */
    @Override
    public Integer open() {
        // Reset so that a dialog opened again and then cancelled does not return the row chosen
        // the previous time.
        selectedIndex = -1;
        super.open();
        return selectedIndex;
    }

    /**
     * @return true if another dialog of this class is open
     */
    protected boolean hasInstance() {
        // Classes are compared exactly, so a subclass's dialog doesn't count; while this dialog is
        // open, it finds itself.
        return getInstance(getClass()) != null;
    }

    @Override
    protected void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent, 1);
        wMessage = UIUtil.createWrappedLabel(parent, message == null ? "" : message);
        dfv = new DataFrameView(parent, df, false, multiSelection);
        GridData data = UIUtil.createGridDataFill(true, true);
        // room for rows in a table that opens empty
        data.minimumHeight = 200;
        dfv.setLayoutData(data);
        // A double-click goes through the same path as the OK button, so it records the selection
        // and closes the dialog.
        dfv.addDoubleClickListener(e -> onButtonClick(SWT.OK));
        createButtons(parent);
    }

    protected void createButtons(Composite parent) {
        createOkayCancelButtons(parent);
    }

    /**
     * Hides a button; it keeps its place as the default button.
     */
    protected void hideButton(int id) {
        Button btn = getButtonByStyle(id);
        RowData data = new RowData();
        data.exclude = true;
        // exclude takes the button out of the row layout, so the remaining buttons close the gap.
        btn.setLayoutData(data);
        btn.setVisible(false);
    }

    @Override
    protected void onConfirm() {
        // Read before the base class closes the shell, which disposes the view.
        selectedIndex = getSelectedRow();
        super.onConfirm();
    }

    /**
     * The frame to show: set before the dialog opens; its rows may change later (see
     * {@link #refresh()}).
     */
    public void setDataFrame(DataFrame df) {
        this.df = df;
    }

    public DataFrame getDataFrame() {
        return df;
    }

    /**
     * Shows the frame's rows again.
     */
    public void refresh() {
        // Only valid after createContents has built the view.
        dfv.refresh();
    }

    public void setMessage(String message) {
        this.message = message;
        // Before the contents exist, the message is only stored; createContents puts it in the
        // label.
        if(wMessage != null) {
            wMessage.setText(message);
        }
    }

    /**
     * @return the index in the frame of the first selected row, -1 if none is selected
     */
    public int getSelectedRow() {
        return dfv.getSelectionIndex();
    }

    /**
     * @return the indexes in the frame of the selected rows
     */
    public List<Integer> getSelectedRows() {
        return dfv.getSelectedRows();
    }
}
