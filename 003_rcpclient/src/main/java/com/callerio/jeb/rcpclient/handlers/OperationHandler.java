package com.callerio.jeb.rcpclient.handlers;

import com.callerio.jeb.client.api.IOperable;
import com.callerio.jeb.client.api.Operation;
import com.callerio.jeb.client.api.OperationRequest;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;

/**
 * Handler of an operation done by the manager of the focused part, when that manager is an
 * {@link IOperable}.
 */
public abstract class OperationHandler extends JebBaseHandler {
    private Operation operation;

    public OperationHandler(Operation operation, String id, String label) {
        super(id, label, null, null);
        this.operation = operation;
    }

    private IOperable getOperable() {
        IMPart part = context.getPartManager().getActivePart();
        return part != null && part.getManager() instanceof IOperable ? (IOperable)part.getManager() : null;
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
