/*
 * Menu action for the Find operation, done by the active part's IOperable manager or fragment.
 */
package com.callerio.jeb.rcpclient.handlers.edition;

import com.callerio.jeb.client.api.Operation;
import com.callerio.jeb.rcpclient.handlers.OperationHandler;

public class EditFindHandler extends OperationHandler {
    public EditFindHandler() {
        super(Operation.FIND, "find", "Find...");
    }
}
