package com.callerio.jeb.rcpclient.handlers.navigation;

import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

public class NavigationAutoDecompHandler extends JebBaseHandler {

    private static final ILogger logger = GlobalLog.getLogger(NavigationAutoDecompHandler.class);

    /**
     * Used as both the entry label and the setting name in the debug log line.
     */
    private static final String msg = "Auto-decompile code [experimental, dexdec only]";

    public NavigationAutoDecompHandler() {
        // The handler is built without an identifier or icon, as a check box with the label text.
        super(null, msg, AS_CHECK_BOX, "", null, 0);
    }

    @Override
    public boolean canExecute() {
        boolean auto_decompile_code = context.getUiProperties().getAutoDecompileCode();
        updateEntry(auto_decompile_code);
        return true;
    }

    @Override
    public void execute() {
        // Negating the stored value makes each call a toggle: false becomes true and true becomes
        // false. The property is saved before the check mark is updated.
        boolean auto_decompile_code = !context.getUiProperties().getAutoDecompileCode();
        context.getUiProperties().setAutoDecompileCode(auto_decompile_code);

        logger.debug("Updated UI setting: %s: %b", msg, auto_decompile_code);
        updateEntry(auto_decompile_code);
    }

    private void updateEntry(boolean auto_decompile_code) {
        setChecked(auto_decompile_code);
    }
}
