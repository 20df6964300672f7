/*
 * Shows the calling conventions of a native unit in a manager view, with one preselected, and
 * returns the one selected when OK is pressed. The constructor replaces null arguments: the
 * engines context by the client's, and the convention by the default of the unit's convention
 * manager. The unit must therefore not be null. The view is built in createContents and read in
 * onConfirm, so a cancel leaves selected null.
 */
package com.callerio.jeb.rcpclient.dialogs.nativecode;

import com.callerio.jeb.core.IEnginesContext;
import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.code.asm.type.ICallingConvention;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.parts.units.code.CallingConventionManagerView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * The calling conventions of a native unit, where new ones are made from others. {@link #open()}
 * gives back the one selected on OK, null if the dialog was cancelled.
 */
public class CallingConventionManagerDialog extends JebDialog {
    private IEnginesContext engctx;
    private INativeCodeUnit<?> unit;
    private ICallingConvention cc;
    private CallingConventionManagerView view;
    private ICallingConvention selected;

    /**
     * @param engctx null for the client's
     * @param cc the one first selected, null for the default of the unit's processor
     */
    public CallingConventionManagerDialog(Shell parent, IEnginesContext engctx, INativeCodeUnit<?> unit,
            ICallingConvention cc) {
        super(parent, "Calling conventions", true, true, "callingConventionManagerDialog");
        this.engctx = engctx != null ? engctx : RcpClientContext.getInstance().getEnginesContext();
        this.unit = unit;
        this.cc = cc != null ? cc : unit.getTypeManager().getCallingConventionManager().getDefaultConvention();
    }

    @Override
    public ICallingConvention open() {
        super.open();
        return selected;
    }

    @Override
    protected void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent);
        view = new CallingConventionManagerView(parent, SWT.NONE, engctx, unit);
        view.setLayoutData(UIUtil.createGridDataFill(true, true));
        // cc is never null here, since the constructor filled in the default.
        view.setSelectedCC(cc);
        createOkayCancelButtons(parent);
    }

    @Override
    protected void onConfirm() {
        // Read while the view still exists; this is the value open() returns.
        selected = view.getSelectedCC();
        super.onConfirm();
    }
}
