/*
 * Command that activates the global search part through the part manager and is bound to Ctrl+Q.
 * canExecute returns true unconditionally, so the command is always available.
 */
package com.callerio.jeb.rcpclient.handlers.windows;

import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;

import org.eclipse.swt.SWT;

/**
 * Handler to open quick search.
 */
public class WindowFocusQuickSearchHandler extends JebBaseHandler {

    public WindowFocusQuickSearchHandler() {
        super("quickSearch", "Quick Search", "Global interactive quick search", "eclipse/find_obj.gif");
        setAccelerator(SWT.CTRL | 'Q');
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute() {
        context.getPartManager().activateSearch(true);
    }
}
