/*
 * Collects an integer policy and an optional filter string for auto-renaming. Callers prefill both
 * through the setters before open, and createContents shows them in two text boxes. onConfirm
 * reads the boxes back into the same fields, so getPolicy and getFilter return the edited values
 * after Okay and the initial values after Cancel. open returns whether Okay was pressed.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.util.encoding.Conversion;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to gather auto-rename settings: a policy and an optional filter.
 */
public class AutoRenameDialog extends JebDialog {
    /**
     * Set only by the confirm and cancel handlers; it stays false if the dialog closes another
     * way.
     */
    boolean success;

    String msg;

    Text wPolicy;
    int policy;

    Text wFilter;
    String filter;

    public AutoRenameDialog(Shell parent, String msg) {
        super(parent, "Auto-rename", true, true);
        this.scrolledContainer = true;
        this.msg = msg;
    }

    public void setInitialPolicy(int policy) {
        this.policy = policy;
    }

    public int getPolicy() {
        return policy;
    }

    public void setInitialFilter(String initialFilter) {
        this.filter = initialFilter;
    }

    public String getFilter() {
        return filter;
    }

    @Override
    public Boolean open() {
        super.open();
        return success;
    }

    @Override
    public void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent, 1);

        Label label = new Label(parent, SWT.LEFT | SWT.WRAP);
        label.setText(msg);
        label.setLayoutData(UIUtil.createGridDataForText(label, 40));

        Composite c0 = UIUtil.createGroupGrid(parent, SWT.NONE, "Settings", 1, 2);

        new Label(c0, SWT.NONE).setText("Policy:");
        wPolicy = UIUtil.createTextboxInGrid(c0, SWT.BORDER, 5, 1);
        // Without setInitialPolicy, the box shows the int default 0.
        wPolicy.setText("" + policy);
        wPolicy.selectAll();

        new Label(c0, SWT.NONE).setText("Filter (optional):");
        wFilter = UIUtil.createTextboxInGrid(c0, SWT.BORDER | SWT.SINGLE, 40, 1, true, false);
        // A null initial filter is shown as an empty box; after confirm the field holds the box
        // text, which may be empty.
        wFilter.setText(filter == null ? "" : filter);
        wFilter.selectAll();
        // The filter box gets focus with its text selected, so typing replaces the prefilled
        // filter.
        wFilter.setFocus();

        createButtons(parent, SWT.OK | SWT.CANCEL, SWT.OK);
    }

    @Override
    protected void onConfirm() {
        success = true;
        filter = wFilter.getText();
        // The policy is parsed from the box text, while the filter is kept verbatim.
        policy = Conversion.stringToInt(wPolicy.getText());
        super.onConfirm();
    }

    @Override
    protected void onCancel() {
        success = false;
        super.onCancel();
    }
}
