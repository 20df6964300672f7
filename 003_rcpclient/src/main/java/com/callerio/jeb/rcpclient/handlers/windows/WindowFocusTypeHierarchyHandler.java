/*
 * Command that activates the type hierarchy part through the part manager and is bound to Ctrl+7.
 * canExecute returns true unconditionally, so the command is offered in every state.
 */
package com.callerio.jeb.rcpclient.handlers.windows;

import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;

import org.eclipse.swt.SWT;

/**
 * Handler to open type hierarchy.
 */
public class WindowFocusTypeHierarchyHandler extends JebBaseHandler {

    public WindowFocusTypeHierarchyHandler() {
        super("typeHierarchy", "Show Type Hierarchy", "Interactive type hierarchy", "eclipse/class_hi.png");
        setAccelerator(SWT.CTRL | '7');
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute() {
        context.getPartManager().activateTypeHierarchy(true);
    }
}
