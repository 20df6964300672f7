/*
 * Menu handler that forwards a copy to its target. canExecute asks the target whether a copy is
 * possible right now, and execute performs it; each call builds a fresh COPY request.
 */
package com.callerio.jeb.rcpclient.operations;

import com.callerio.jeb.client.api.IOperable;
import com.callerio.jeb.client.api.Operation;
import com.callerio.jeb.client.api.OperationRequest;
import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;

/**
 * Context menu entry that copies from an object on which operations can be done.
 */
public class OperationCopy extends JebBaseHandler {
    private IOperable target;

    public OperationCopy(IOperable target) {
        super("copy", "Copy", null, null);
        this.target = target;
    }

    @Override
    public boolean canExecute() {
        // This is asked each time the menu is refreshed, so the entry follows the target's current
        // state.
        return target.verifyOperation(new OperationRequest(Operation.COPY));
    }

    @Override
    public void execute() {
        target.doOperation(new OperationRequest(Operation.COPY));
    }
}
