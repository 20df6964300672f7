package com.callerio.jeb.rcpclient.handlers.windows;

import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;

/**
 * Handler to open type hierarchy.
 */
public class WindowFocusTypeHierarchyHandler extends JebBaseHandler {

    public WindowFocusTypeHierarchyHandler() {
        super("typeHierarchy", "Show Type Hierarchy", "Interactive type hierarchy", "eclipse/class_hi.png");
        // 262199 is SWT.CTRL (262144) plus 55, the character '7'; Ctrl+7 opens type hierarchy.
        setAccelerator(262199);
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
