/*
 * Help-menu command, always enabled, that opens a new login dialog on the current shell each time
 * it runs, switched into registration mode.
 */
package com.callerio.jeb.rcpclient.handlers.help;

import com.callerio.jeb.rcpclient.dialogs.jebio.JebIoLoginDialog;
import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

public class HelpRegisterUserHandler extends JebBaseHandler {
    private static final ILogger logger = GlobalLog.getLogger(HelpRegisterUserHandler.class);

    public HelpRegisterUserHandler() {
        super(null, "Register...", null, null);
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute() {
        JebIoLoginDialog dlg = new JebIoLoginDialog(getShell(), context);
        // The flag is set before open() so that it is already in place when the dialog is shown.
        dlg.setJebRegistrationMode(true);
        dlg.open();
    }
}
