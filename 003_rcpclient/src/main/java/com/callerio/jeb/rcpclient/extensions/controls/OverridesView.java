/*
 * Fills two side-by-side tables from one QUERY_OVERRIDES query: the left one lists the addresses
 * that the queried method overrides, and the right one the addresses that override it. Each refill
 * empties both frames, queries again and refreshes both tables. Every row shows only an address.
 */
package com.callerio.jeb.rcpclient.extensions.controls;

import com.callerio.jeb.core.actions.ActionOverridesData;
import com.callerio.jeb.core.actions.Actions;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.util.DataFrame;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * The overrides of a method: the methods of its supertypes that it overrides, and the methods of
 * its subtypes that override it. Double-click on one goes there.
 */
public class OverridesView extends AbstractSourceView {
    /**
     * The frames are kept beside their views because refill changes the frames and then refreshes
     * the views.
     */
    DataFrame dfParents;
    DataFrameView dfvParents;
    DataFrame dfChildren;
    DataFrameView dfvChildren;

    public OverridesView(Composite parent, RcpClientContext context) {
        super(parent, context);
        SashForm sash = new SashForm(this, SWT.HORIZONTAL);
        // The sash fills the view's grid cell so the two tables share all the space.
        sash.setLayoutData(UIUtil.createGridDataFill(true, true));
        dfParents = new DataFrame("Overrides");
        dfvParents = createTable(sash, dfParents);
        dfChildren = new DataFrame("Overridden by");
        dfvChildren = createTable(sash, dfChildren);
    }

    @Override
    public boolean setFocus() {
        // Focus goes to the left table.
        return dfvParents.getTable().setFocus();
    }

    @Override
    void refill() {
        // Clearing before the query means old results never remain, even when the query fails.
        dfParents.clear();
        dfChildren.clear();
        ActionOverridesData data = new ActionOverridesData();
        if(query(Actions.QUERY_OVERRIDES, data)) {
            addRows(dfParents, data.getParents());
            addRows(dfChildren, data.getChildren());
        }
        dfvParents.refresh();
        dfvChildren.refresh();
    }

    private void addRows(DataFrame df, List<String> addresses) {
        for(String addr : addresses) {
            // The address is the row's single value and is also passed as its last argument; null
            // goes in the middle argument.
            df.addRow(new DataFrame.Row(Arrays.asList(addr), null, addr));
        }
    }
}
