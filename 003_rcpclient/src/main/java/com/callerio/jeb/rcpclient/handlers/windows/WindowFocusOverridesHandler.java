/*
 * Command that activates the overrides part through the part manager and is bound to Ctrl+8.
 * Because canExecute always returns true, the command is never disabled.
 */
package com.callerio.jeb.rcpclient.handlers.windows;

import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;

import org.eclipse.swt.SWT;

/**
 * Handler to open method overrides.
 */
public class WindowFocusOverridesHandler extends JebBaseHandler {

    public WindowFocusOverridesHandler() {
        super("overrides", "Show Overrides", "Interactive overrides", "eclipse/super_co.png");
        setAccelerator(SWT.CTRL | '8');
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute() {
        context.getPartManager().activateOverrides(true);
    }
}
