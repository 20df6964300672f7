package com.callerio.jeb.rcpclient.extensions.controls;

import com.callerio.jeb.core.actions.ActionContext;
import com.callerio.jeb.core.actions.ActionOverridesData;
import com.callerio.jeb.core.actions.Actions;
import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.units.IInteractiveUnit;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.actions.GraphicalActionExecutor;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.util.DataFrame;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * The overrides of a method: the methods of its supertypes that it overrides, and the methods of
 * its subtypes that override it. Double-click on one goes there.
 */
public class OverridesView extends Composite {
    RcpClientContext context;

    IInteractiveUnit sourceUnit;
    ITextDocument sourceDoc;
    long sourceItemId;
    String sourceAddress;

    Text wSource;
    DataFrame dfParents;
    DataFrameView dfvParents;
    DataFrame dfChildren;
    DataFrameView dfvChildren;

    public OverridesView(Composite parent, RcpClientContext context) {
        super(parent, SWT.NONE);
        this.context = context;

        UIUtil.setStandardLayout(this, 1, 0, 0);
        Composite c1 = UIUtil.createCompositeGrid(this, SWT.NONE, 1, 2, 0);
        UIUtil.createLabel(c1, "Source: ");
        wSource = UIUtil.createTextboxInGrid(c1, SWT.READ_ONLY | SWT.BORDER, 100, 1, true, false);

        SashForm sash = new SashForm(this, SWT.HORIZONTAL);
        sash.setLayoutData(UIUtil.createGridDataFill(true, true));
        dfParents = new DataFrame("Overrides");
        dfvParents = createTable(sash, dfParents);
        dfChildren = new DataFrame("Overridden by");
        dfvChildren = createTable(sash, dfChildren);
    }

    private DataFrameView createTable(Composite parent, DataFrame df) {
        DataFrameView dfv = new DataFrameView(parent, df, false);
        dfv.disableFilters();
        dfv.addDoubleClickListener(e -> {
            Object o = ((IStructuredSelection)dfv.getSelection()).getFirstElement();
            if(o instanceof DataFrame.Row && context != null) {
                GraphicalActionExecutor.gotoAddress(context, sourceUnit, (String)((DataFrame.Row)o).data);
            }
        });
        return dfv;
    }

    @Override
    public boolean setFocus() {
        return dfvParents.getTable().setFocus();
    }

    public void resetSource() {
        setSource(null, null, 0, null);
    }

    /**
     * @param sourceItemId the method, or 0 for the method at the address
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

        dfParents.clear();
        dfChildren.clear();
        if(sourceUnit != null && (sourceItemId != 0 || sourceAddress != null)) {
            ActionOverridesData data = new ActionOverridesData();
            if(sourceUnit.prepareExecution(
                    new ActionContext(sourceUnit, Actions.QUERY_OVERRIDES, sourceItemId, sourceAddress), data)) {
                addRows(dfParents, data.getParents());
                addRows(dfChildren, data.getChildren());
            }
        }
        dfvParents.refresh();
        dfvChildren.refresh();
    }

    private void addRows(DataFrame df, List<String> addresses) {
        for(String addr : addresses) {
            df.addRow(new DataFrame.Row(Arrays.asList(addr), null, addr));
        }
    }
}
