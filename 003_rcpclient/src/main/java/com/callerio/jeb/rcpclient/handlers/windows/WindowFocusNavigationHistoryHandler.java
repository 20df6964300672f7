package com.callerio.jeb.rcpclient.handlers.windows;

import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;

import org.eclipse.swt.SWT;

/**
 * Handler to open navigation history
 */
public class WindowFocusNavigationHistoryHandler extends JebBaseHandler {

    public WindowFocusNavigationHistoryHandler() {
        super("showNavHistory", "Show Navigation History", null, "eclipse/next_nav.png");
        // SWT.MOD1 is Ctrl on most platforms and Command on macOS.
        setAccelerator(SWT.MOD1 | '5');
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute() {
        context.getPartManager().activateNavigationHistory(true);
    }
}
