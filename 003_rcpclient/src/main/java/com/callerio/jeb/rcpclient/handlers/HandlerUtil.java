package com.callerio.jeb.rcpclient.handlers;

import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.code.IDecompilerUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;
import com.callerio.jeb.rcpclient.RcpClientContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Helpers of the command handlers.
 */
public class HandlerUtil {
    /** runs the decompilations asked for, one after the other */
    private static final ExecutorService decompilations = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread does not keep the JVM alive, so queued work does not delay the client's
        // exit.
        Thread t = new Thread(r, "Decompilations");
        t.setDaemon(true);
        return t;
    });

    /**
     * Processes the unit if it is not processed yet.
     *
     * @param silent false to tell the user when the unit cannot be processed
     * @return true if the unit is processed
     */
    public static boolean processUnit(Shell shell, IRcpClientContext context, IUnit unit, boolean silent) {
        // process is called only when isProcessed is false; a unit that is already processed
        // returns true at once.
        if(unit.isProcessed() || unit.process()) {
            return true;
        }
        if(!silent) {
            MessageDialog.openError(shell, "Processing", "The unit " + unit.getName() + " could not be processed.");
        }
        return false;
    }

    /**
     * Queues the decompilation of the class at the address and returns at once; the decompilations
     * run one after the other on a thread of their own. The user is told, on the shell, when nothing
     * could be decompiled there; an error thrown goes to the client's error handler.
     */
    public static void decompileAsync(Shell shell, RcpClientContext context, IDecompilerUnit decomp, String address) {
        Display display = shell.getDisplay();
        decompilations.execute(() -> {
            try {
                if(!decomp.decompile(address)) {
                    // Only a false result shows a dialog. asyncExec posts it to the UI thread,
                    // where SWT requires it, and the task does not wait for it.
                    display.asyncExec(() -> MessageDialog.openError(shell, "Decompilation",
                            "Nothing could be decompiled at " + address + "."));
                }
            }
            catch(RuntimeException e) {
                // A thrown runtime error shows no dialog here; it is reported with a message that
                // names the address.
                context.getErrorHandler().processThrowable(e, false, false, false, "Decompiling " + address, null,
                        null);
            }
        });
    }
}
