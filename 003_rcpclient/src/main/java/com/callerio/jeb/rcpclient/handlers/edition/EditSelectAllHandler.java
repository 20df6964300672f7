/*
 * Menu action for the Select All operation, done by the active part's IOperable manager or
 * fragment.
 */
package com.callerio.jeb.rcpclient.handlers.edition;

import com.callerio.jeb.client.api.Operation;
import com.callerio.jeb.rcpclient.handlers.OperationHandler;

public class EditSelectAllHandler extends OperationHandler {
    public EditSelectAllHandler() {
        super(Operation.SELECT_ALL, "selectAll", "Select All");
    }
}
