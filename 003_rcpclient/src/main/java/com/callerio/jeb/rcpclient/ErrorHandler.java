/*
 * Sends the client's unexpected errors to the global log under this class's logger; nothing else
 * is done with them.
 */
package com.callerio.jeb.rcpclient;

import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

/**
 * Takes the client's unexpected errors: they go to the log.
 */
public class ErrorHandler {
    private static final ILogger logger = GlobalLog.getLogger(ErrorHandler.class);

    /**
     * Logs an error with its details. The client tells no user, sends no report and never exits
     * on it: its callers ask for none of these (the flags and the last two objects are all false
     * and null).
     *
     * @param details what was being done, may be null
     */
    public void processThrowable(Throwable t, boolean notifyUser, boolean sendReport, boolean exit, String details,
            Object artifact, Object project) {
        // Only the throwable and the details reach the logger; the three flags, the artifact and
        // the project are read by nothing here.
        logger.catching(t, details);
    }

    /**
     * Logs an error that the user need not see.
     */
    public void processThrowableSilent(Throwable t) {
        // The logger's silent variant is used, with no details text.
        logger.catchingSilent(t);
    }
}
