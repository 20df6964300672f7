/*
 * Help-menu command, always enabled, that opens a new feedback dialog on the current shell each
 * time it runs. Unlike the game commands, it does not look up an existing instance.
 */
package com.callerio.jeb.rcpclient.handlers.help;

import com.callerio.jeb.rcpclient.dialogs.FeedbackDialog;
import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;

public class HelpSendFeedbackHandler extends JebBaseHandler {

    public HelpSendFeedbackHandler() {
        super(null, "Send Feedback...", null, null);
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute() {
        FeedbackDialog dlg = new FeedbackDialog(getShell(), 1, context);
        dlg.open();
    }
}
