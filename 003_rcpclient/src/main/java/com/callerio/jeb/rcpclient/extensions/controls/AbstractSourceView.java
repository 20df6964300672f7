/*
 * Shows the address of a source item in a read-only box and leaves the tables of linked addresses
 * to subclasses. setSource stores the unit, item id and address, updates the box, and then calls
 * refill. In refill, a subclass uses query to fetch an action's data from the unit and createTable
 * to build tables whose double-clicked rows jump to the address held in each row.
 */
package com.callerio.jeb.rcpclient.extensions.controls;

import com.callerio.jeb.core.actions.ActionContext;
import com.callerio.jeb.core.actions.IActionData;
import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.units.IInteractiveUnit;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.actions.GraphicalActionExecutor;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.util.DataFrame;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A view of what an item of an interactive unit is linked to: the source item above, tables of
 * addresses below. Double-click on a row goes to its address.
 */
abstract class AbstractSourceView extends Composite {
    RcpClientContext context;

    IInteractiveUnit sourceUnit;
    long sourceItemId;
    String sourceAddress;

    Text wSource;

    AbstractSourceView(Composite parent, RcpClientContext context) {
        super(parent, SWT.NONE);
        this.context = context;

        UIUtil.setStandardLayout(this, 1, 0, 0);
        // Two columns hold the label and the box beside it.
        Composite c1 = UIUtil.createCompositeGrid(this, SWT.NONE, 1, 2, 0);
        UIUtil.createLabel(c1, "Source: ");
        wSource = UIUtil.createTextboxInGrid(c1, SWT.READ_ONLY | SWT.BORDER, 100, 1, true, false);
    }

    DataFrameView createTable(Composite parent, DataFrame df) {
        DataFrameView dfv = new DataFrameView(parent, df, false);
        dfv.disableFilters();
        dfv.addDoubleClickListener(e -> {
            Object o = ((IStructuredSelection)dfv.getSelection()).getFirstElement();
            // Without a context, a double-click does nothing. The row's data is cast to a String,
            // so every row must carry its address as a String.
            if(o instanceof DataFrame.Row && context != null) {
                GraphicalActionExecutor.gotoAddress(context, sourceUnit, (String)((DataFrame.Row)o).data);
            }
        });
        return dfv;
    }

    public void resetSource() {
        // All fields are cleared and the box is emptied, but refill still runs, so refill must
        // handle having no source.
        setSource(null, null, 0, null);
    }

    /**
     * @param sourceItemId the item, or 0 for the item at the address
     */
    public void setSource(IInteractiveUnit sourceUnit, ITextDocument sourceDoc, long sourceItemId,
            String sourceAddress) {
        this.sourceUnit = sourceUnit;
        this.sourceItemId = sourceItemId;
        this.sourceAddress = sourceAddress;

        String s = null;
        if(sourceUnit != null && sourceItemId != 0) {
            // The item id takes precedence. If the id is 0 or the unit has no address for it, the
            // passed address is used instead; if both are null, the box shows "".
            s = sourceUnit.getAddressOfItem(sourceItemId);
        }
        if(s == null) {
            s = sourceAddress;
        }
        wSource.setText(s == null ? "" : s);
        // Runs after all three fields are set, so refill and query see the new source.
        refill();
    }

    /**
     * Asks the source unit for the action's data about the source item.
     *
     * @return false if there is no source, or the unit cannot answer
     */
    boolean query(int actionId, IActionData data) {
        // A unit is needed, together with either a nonzero item id or an address. After that, the
        // unit's prepareExecution result is returned as it is, and that call fills data.
        return sourceUnit != null && (sourceItemId != 0 || sourceAddress != null) && sourceUnit
                .prepareExecution(new ActionContext(sourceUnit, actionId, sourceItemId, sourceAddress), data);
    }

    /**
     * Fills the tables for the current source.
     */
    abstract void refill();
}
