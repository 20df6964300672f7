/*
 * Command that activates the cross-references part through the part manager and is bound to
 * Ctrl+6. canExecute returns true unconditionally, so the command is offered in every state.
 */
package com.callerio.jeb.rcpclient.handlers.windows;

import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;

import org.eclipse.swt.SWT;

/**
 * Handler to open x-refs.
 */
public class WindowFocusCrossReferencesHandler extends JebBaseHandler {

    public WindowFocusCrossReferencesHandler() {
        super("crossReferences", "Show Cross-References", "Interactive cross-references", "eclipse/search_ref_obj.png");
        setAccelerator(SWT.CTRL | '6');
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute() {
        context.getPartManager().activateXrefs(true);
    }
}
