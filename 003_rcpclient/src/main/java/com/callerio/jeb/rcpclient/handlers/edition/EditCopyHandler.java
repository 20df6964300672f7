/*
 * Menu action for the Copy operation, done by the active part's IOperable manager or fragment.
 */
package com.callerio.jeb.rcpclient.handlers.edition;

import com.callerio.jeb.client.api.Operation;
import com.callerio.jeb.rcpclient.handlers.OperationHandler;

public class EditCopyHandler extends OperationHandler {
    public EditCopyHandler() {
        super(Operation.COPY, "copy", "Copy");
    }
}
