/*
 * Menu action for the Clear operation, done by the active part's IOperable manager or fragment.
 */
package com.callerio.jeb.rcpclient.handlers.edition;

import com.callerio.jeb.client.api.Operation;
import com.callerio.jeb.rcpclient.handlers.OperationHandler;

public class EditClearHandler extends OperationHandler {
    public EditClearHandler() {
        super(Operation.CLEAR, "clear", "Clear");
    }
}
