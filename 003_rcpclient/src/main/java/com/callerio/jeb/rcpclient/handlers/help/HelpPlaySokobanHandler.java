/*
 * Help-menu command, always enabled, that opens the Sokoban dialog or brings an open one to the
 * front. When it builds a new dialog, it times the open() call and records the elapsed whole
 * seconds in telemetry under minigame.sokoban.
 */
package com.callerio.jeb.rcpclient.handlers.help;

import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;
import com.callerio.jeb.rcpclient.util.minigames.sokoban.SokoDialog;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

public class HelpPlaySokobanHandler extends JebBaseHandler {
    private static final ILogger logger = GlobalLog.getLogger(HelpPlaySokobanHandler.class);

    public HelpPlaySokobanHandler() {
        super(null, "Sokoban", null, null);
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute() {
        // A non-null result means a Sokoban dialog is already open. Focusing it and returning
        // keeps a single instance and skips the telemetry record.
        SokoDialog dlg = JebDialog.getInstance(SokoDialog.class);
        if(dlg != null) {
            dlg.setFocus();
            return;
        }
        long t0 = System.currentTimeMillis();

        dlg = new SokoDialog(getShell(), context);
        dlg.setDoNotShowRemoveButton(true);
        dlg.open();

        // Integer division truncates. For example, an open() call lasting 2,900 ms records the
        // string "2".
        int duration = (int)((System.currentTimeMillis() - t0) / 1000);
        context.getTelemetry().record("minigame.sokoban", "duration", "" + duration);
    }
}
