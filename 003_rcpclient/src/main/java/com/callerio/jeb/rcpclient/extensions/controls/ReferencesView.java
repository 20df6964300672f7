/*
 * Fills one table from a QUERY_XREFS query, one row per returned address: the address, its label
 * from the source unit, and the details entry at the same index. Refill clears the frame first, so
 * a failed query leaves an empty table. The table also gets Copy and Export to CSV context menu
 * entries.
 */
package com.callerio.jeb.rcpclient.extensions.controls;

import com.callerio.jeb.core.actions.ActionXrefsData;
import com.callerio.jeb.core.actions.Actions;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.util.DataFrame;

import java.util.Arrays;

import org.eclipse.swt.widgets.Composite;

/**
 * The references to an item of an interactive unit: where they are and what kind they are.
 * Double-click on one goes there.
 */
public class ReferencesView extends AbstractSourceView {
    DataFrame df;
    DataFrameView dfv;

    public ReferencesView(Composite parent, RcpClientContext context) {
        super(parent, context);
        df = new DataFrame("Address", "Label", "Details");
        dfv = createTable(this, df);
        dfv.addExtraEntriesToContextMenu();
        dfv.setLayoutData(UIUtil.createGridDataFill(true, true));
    }

    @Override
    public boolean setFocus() {
        return dfv.getTable().setFocus();
    }

    @Override
    void refill() {
        df.clear();
        ActionXrefsData data = new ActionXrefsData();
        if(query(Actions.QUERY_XREFS, data)) {
            // getAddresses and getDetails are read as parallel lists: entry i of each belongs to
            // the same reference.
            for(int i = 0; i < data.getAddresses().size(); i++) {
                String addr = data.getAddresses().get(i);
                df.addRow(new DataFrame.Row(Arrays.asList(addr, sourceUnit.getAddressLabel(addr),
                        data.getDetails().get(i)), null, addr));
            }
        }
        dfv.refresh();
    }
}
