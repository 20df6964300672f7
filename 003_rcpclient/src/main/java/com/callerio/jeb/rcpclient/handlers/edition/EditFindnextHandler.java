/*
 * Menu action for the Find Next operation, done by the active part's IOperable manager or
 * fragment.
 */
package com.callerio.jeb.rcpclient.handlers.edition;

import com.callerio.jeb.client.api.Operation;
import com.callerio.jeb.rcpclient.handlers.OperationHandler;

public class EditFindnextHandler extends OperationHandler {
    public EditFindnextHandler() {
        super(Operation.FIND_NEXT, "findNext", "Find Next");
    }
}
