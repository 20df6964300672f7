/*
 * Lets the user write a calling convention for a native unit in an editor view, started from an
 * optional template. On OK the view is asked to build the convention, and open() returns the last
 * value built. That value stays null when the dialog is cancelled before any successful OK.
 */
package com.callerio.jeb.rcpclient.dialogs.nativecode;

import com.callerio.jeb.core.IEnginesContext;
import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.code.asm.type.ICallingConvention;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.parts.units.code.CallingConventionEditorView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * A new calling convention for a native unit, written from a template. {@link #open()} gives it
 * back once OK builds it, null if the dialog was cancelled.
 */
public class CallingConventionEditorDialog extends JebDialog {
    private IEnginesContext engctx;
    private INativeCodeUnit<?> unit;
    private ICallingConvention ccTmpl;
    private CallingConventionEditorView view;
    private ICallingConvention cc;

    /**
     * @param ccTmpl the convention the text starts from, null to start from nothing
     */
    public CallingConventionEditorDialog(Shell parent, IEnginesContext engctx, INativeCodeUnit<?> unit,
            ICallingConvention ccTmpl) {
        // The last argument names the dialog, so its bounds are kept from one use to the next.
        super(parent, "Calling convention", true, true, "callingConventionEditorDialog");
        this.engctx = engctx;
        this.unit = unit;
        this.ccTmpl = ccTmpl;
    }

    @Override
    public ICallingConvention open() {
        super.open();
        return cc;
    }

    @Override
    protected void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent);
        view = new CallingConventionEditorView(parent, SWT.NONE, engctx, unit, ccTmpl);
        view.setLayoutData(UIUtil.createGridDataFill(true, true));
        createOkayCancelButtons(parent);
    }

    /** Stays open while the text does not make a convention. */
    @Override
    protected void onConfirm() {
        // build() returns null when the text does not make a convention. The view shows the
        // parsing results, so the warning points the user there and the early return keeps the
        // dialog open.
        cc = view.build();
        if(cc == null) {
            UI.warn("The definition is not a valid calling convention: see the parsing results.");
            return;
        }
        super.onConfirm();
    }
}
