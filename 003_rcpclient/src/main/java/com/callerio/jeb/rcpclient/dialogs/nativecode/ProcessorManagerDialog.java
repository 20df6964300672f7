/*
 * Shows the processor manager view for an engines context, with a given processor preselected. The
 * dialog only displays: it has a single OK button and keeps no result, so open() is used only to
 * show it.
 */
package com.callerio.jeb.rcpclient.dialogs.nativecode;

import com.callerio.jeb.core.IEnginesContext;
import com.callerio.jeb.core.units.codeobject.ProcessorType;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.parts.units.code.ProcessorManagerView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * The processors that the engine supports and their registers, a processor chosen first.
 */
public class ProcessorManagerDialog extends JebDialog {
    private IEnginesContext engctx;
    private ProcessorType proc;

    public ProcessorManagerDialog(Shell parent, IEnginesContext engctx, ProcessorType proc) {
        // The name keeps the dialog's bounds from one use to the next.
        super(parent, "Processors", true, true, "processorManagerDialog");
        this.engctx = engctx;
        this.proc = proc;
    }

    @Override
    protected void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent);
        ProcessorManagerView view = new ProcessorManagerView(parent, SWT.NONE, engctx);
        view.setLayoutData(UIUtil.createGridDataFill(true, true));
        // The processor given to the constructor is applied once the view exists.
        view.setSelectedProc(proc);
        createOkayButton(parent);
    }
}
