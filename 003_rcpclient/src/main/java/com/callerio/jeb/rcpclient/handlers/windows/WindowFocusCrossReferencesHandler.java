package com.callerio.jeb.rcpclient.handlers.windows;

import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;

/**
 * Handler to open x-refs.
 */
public class WindowFocusCrossReferencesHandler extends JebBaseHandler {

    public WindowFocusCrossReferencesHandler() {
        super("crossReferences", "Show Cross-References", "Interactive cross-references", "eclipse/search_ref_obj.png");
        // 262198 is SWT.CTRL (1 << 18 = 262144) plus 54, the character '6'; Ctrl+6 opens the
        // cross-references view.
        setAccelerator(262198);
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
