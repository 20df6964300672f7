package com.callerio.jeb.rcpclient.extensions.controls;

import com.callerio.jeb.core.actions.ActionContext;
import com.callerio.jeb.core.actions.ActionXrefsData;
import com.callerio.jeb.core.actions.Actions;
import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.units.IInteractiveUnit;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.actions.GraphicalActionExecutor;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.util.DataFrame;

import java.util.Arrays;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * The references to an item of an interactive unit: where they are and what kind they are.
 * Double-click on one goes there.
 */
public class ReferencesView extends Composite {
    RcpClientContext context;

    IInteractiveUnit sourceUnit;
    ITextDocument sourceDoc;
    long sourceItemId;
    String sourceAddress;

    Text wSource;
    DataFrame df;
    DataFrameView dfv;

    public ReferencesView(Composite parent, RcpClientContext context) {
        super(parent, SWT.NONE);
        this.context = context;

        UIUtil.setStandardLayout(this, 1, 0, 0);
        Composite c1 = UIUtil.createCompositeGrid(this, SWT.NONE, 1, 2, 0);
        UIUtil.createLabel(c1, "Source: ");
        wSource = UIUtil.createTextboxInGrid(c1, SWT.READ_ONLY | SWT.BORDER, 100, 1, true, false);

        df = new DataFrame("Address", "Label", "Details");
        dfv = new DataFrameView(this, df, false);
        dfv.disableFilters();
        dfv.addExtraEntriesToContextMenu();
        dfv.setLayoutData(UIUtil.createGridDataFill(true, true));
        dfv.addDoubleClickListener(e -> {
            Object o = ((IStructuredSelection)dfv.getSelection()).getFirstElement();
            if(o instanceof DataFrame.Row && context != null) {
                GraphicalActionExecutor.gotoAddress(context, sourceUnit, (String)((DataFrame.Row)o).data);
            }
        });
    }

    @Override
    public boolean setFocus() {
        return dfv.getTable().setFocus();
    }

    public void resetSource() {
        setSource(null, null, 0, null);
    }

    /**
     * @param sourceItemId the item whose references are shown, or 0 for the item at the address
     */
    public void setSource(IInteractiveUnit sourceUnit, ITextDocument sourceDoc, long sourceItemId,
            String sourceAddress) {
        this.sourceUnit = sourceUnit;
        this.sourceDoc = sourceDoc;
        this.sourceItemId = sourceItemId;
        this.sourceAddress = sourceAddress;

        String s = null;
        if(sourceUnit != null && sourceItemId != 0) {
            s = sourceUnit.getAddressOfItem(sourceItemId);
        }
        if(s == null) {
            s = sourceAddress;
        }
        wSource.setText(s == null ? "" : s);

        df.clear();
        if(sourceUnit != null && (sourceItemId != 0 || sourceAddress != null)) {
            ActionXrefsData data = new ActionXrefsData();
            if(sourceUnit.prepareExecution(new ActionContext(sourceUnit, Actions.QUERY_XREFS, sourceItemId, sourceAddress),
                    data)) {
                for(int i = 0; i < data.getAddresses().size(); i++) {
                    String addr = data.getAddresses().get(i);
                    df.addRow(new DataFrame.Row(Arrays.asList(addr, sourceUnit.getAddressLabel(addr),
                            data.getDetails().get(i)), null, addr));
                }
            }
        }
        dfv.refresh();
    }
}
