/*
 * Lists where texts occur across units and lets the user jump to one. createContents builds a
 * three-column frame and fills it through reload, which asks the subclass's provide() for entries,
 * then shows it in a view. Each row keeps its entry as data, so a double-click can navigate with
 * GraphicalActionExecutor.gotoAddress. Subclasses can call reload(true) later to rebuild the rows
 * in place.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.UnitUtil;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.actions.GraphicalActionExecutor;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.extensions.controls.DataFrameView;
import com.callerio.jeb.rcpclient.util.DataFrame;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * A table of texts found at addresses of units, one row per entry that {@link #provide()} gives:
 * the unit, the address and the text. Double-click on a row goes to its address.
 */
public abstract class RefsBaseDialog extends JebDialog {
    /**
     * A text at an address of a unit.
     */
    protected static class E {
        IUnit unit;
        String address;
        String text;

        public E(IUnit unit, String address, String text) {
            this.unit = unit;
            this.address = address;
            this.text = text;
        }
    }

    protected RcpClientContext context;
    private String textColumnName;
    private DataFrame df;
    private DataFrameView dfv;

    /**
     * @param textColumnName the header of the texts' column
     */
    public RefsBaseDialog(Shell parent, String caption, RcpClientContext context, boolean modal,
            String textColumnName) {
        // Always resizable; modality is the caller's choice.
        super(parent, caption, true, modal);
        this.context = context;
        this.textColumnName = textColumnName;
    }

    /**
     * @return the entries to list
     */
    protected abstract List<E> provide();

    /**
     * Adds controls between the table and the buttons.
     */
    protected void createPreButtonsArea(Composite parent) {
    }

    @Override
    protected void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent, 1);

        // The column order matches the cell order built in reload: unit path, address, text.
        df = new DataFrame("Unit", "Address", textColumnName);
        // No refresh yet because the view doesn't exist, so provide() must already have its data
        // when the dialog opens.
        reload(false);
        dfv = new DataFrameView(parent, df, false);
        dfv.setLayoutData(UIUtil.createGridDataFill(true, true));
        dfv.addDoubleClickListener(e -> {
            Object o = ((IStructuredSelection)dfv.getSelection()).getFirstElement();
            // A double-click off a row, or with no context, does nothing.
            if(o instanceof DataFrame.Row && context != null) {
                E entry = (E)((DataFrame.Row)o).data;
                GraphicalActionExecutor.gotoAddress(context, entry.unit, entry.address);
            }
        });

        createPreButtonsArea(parent);
        // There is only a Close button, which is also the default, so Enter closes the dialog.
        createButtons(parent, new int[] {SWT.CANCEL}, SWT.CANCEL);
    }

    @Override
    protected String getButtonText(int btnId, String defaultBtnText) {
        return btnId == SWT.CANCEL ? "Close" : defaultBtnText;
    }

    /**
     * Fills the table again with what {@link #provide()} gives.
     *
     * @param refreshView true to show the new rows in the table (once it exists)
     */
    protected void reload(boolean refreshView) {
        // Cleared first so that repeated reloads replace the rows instead of appending to them.
        df.clear();
        for(E e : provide()) {
            // The entry itself is attached as the row's data; the double-click handler reads it
            // back.
            df.addRow(new DataFrame.Row(Arrays.asList(UnitUtil.buildFullyQualifiedUnitPath(e.unit), e.address, e.text),
                    null, e));
        }
        // Passing true before createContents has run would find no view.
        if(refreshView) {
            dfv.refresh();
        }
    }
}
