package com.callerio.jeb.rcpclient.handlers.windows;

import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;

/**
 * Handler to open method overrides.
 */
public class WindowFocusOverridesHandler extends JebBaseHandler {

    public WindowFocusOverridesHandler() {
        super("overrides", "Show Overrides", "Interactive overrides", "eclipse/super_co.png");
        // 262200 is SWT.CTRL (262144) plus 56, the character '8'; Ctrl+8 opens overrides.
        setAccelerator(262200);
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
