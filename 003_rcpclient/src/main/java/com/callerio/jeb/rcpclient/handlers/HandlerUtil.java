package com.callerio.jeb.rcpclient.handlers;

import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Helpers of the command handlers.
 */
public class HandlerUtil {
    /**
     * Processes the unit if it is not processed yet.
     *
     * @param silent false to tell the user when the unit cannot be processed
     * @return true if the unit is processed
     */
    public static boolean processUnit(Shell shell, IRcpClientContext context, IUnit unit, boolean silent) {
        if(unit.isProcessed() || unit.process()) {
            return true;
        }
        if(!silent) {
            MessageDialog.openError(shell, "Processing", "The unit " + unit.getName() + " could not be processed.");
        }
        return false;
    }
}
