/*
 * Internal command, always enabled, that clears the performance counters through Perflog.reset().
 * The print command's output then reflects only activity recorded after this point.
 */
package com.callerio.jeb.rcpclient.handlers.internal;

import com.callerio.jeb.core.Perflog;
import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

public class InternalPerflogReset extends JebBaseHandler {
    private static final ILogger logger = GlobalLog.getLogger(InternalPerflogReset.class);

    public InternalPerflogReset() {
        super(null, "Reset Performance Counters", null, null);
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute() {
        Perflog.reset();
    }
}
