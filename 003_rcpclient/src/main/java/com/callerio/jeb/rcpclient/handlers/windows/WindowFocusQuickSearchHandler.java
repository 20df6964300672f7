package com.callerio.jeb.rcpclient.handlers.windows;

import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;

/**
 * Handler to open quick search.
 */
public class WindowFocusQuickSearchHandler extends JebBaseHandler {

    public WindowFocusQuickSearchHandler() {
        super("quickSearch", "Quick Search", "Global interactive quick search", "eclipse/find_obj.gif");
        // 262225 is SWT.CTRL (262144) plus 81, the character 'Q'; Ctrl+Q opens quick search.
        setAccelerator(262225);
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
