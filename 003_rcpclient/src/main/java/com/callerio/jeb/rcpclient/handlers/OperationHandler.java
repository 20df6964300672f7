/*
 * Maps one Operation to a menu action. On every check and run, the target is found again from the
 * active part: its manager or, for a unit part, its active fragment. That target is used only if
 * it implements IOperable. A new request is built for each verify and each do call.
 */
package com.callerio.jeb.rcpclient.handlers;

import com.callerio.jeb.client.api.IOperable;
import com.callerio.jeb.client.api.Operation;
import com.callerio.jeb.client.api.OperationRequest;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.parts.UnitPartManager;

/**
 * Handler of an operation done by the manager of the focused part, or by the active fragment of a
 * unit's part, when that one is an {@link IOperable}.
 */
public abstract class OperationHandler extends JebBaseHandler {
    private Operation operation;

    public OperationHandler(Operation operation, String id, String label) {
        // The four-argument base constructor: no tooltip and no icon, with the unspecified style.
        super(id, label, null, null);
        this.operation = operation;
    }

    private IOperable getOperable() {
        IMPart part = context.getPartManager().getActivePart();
        Object manager = part == null ? null : part.getManager();
        if(manager instanceof UnitPartManager) {
            // For a unit part, the active fragment replaces the manager as the candidate target.
            manager = ((UnitPartManager)manager).getActiveFragment();
        }
        return manager instanceof IOperable ? (IOperable)manager : null;
    }

    @Override
    public boolean canExecute() {
        IOperable target = getOperable();
        return target != null && target.verifyOperation(new OperationRequest(operation));
    }

    @Override
    public void execute() {
        getOperable().doOperation(new OperationRequest(operation));
    }
}
