// Stand-in for the client API: an object on which operations (copy, find...) can be done.
package com.callerio.jeb.client.api;

public interface IOperable {
    /**
     * @return true if the operation can be done now
     */
    boolean verifyOperation(OperationRequest req);

    /**
     * @return true if the operation was done
     */
    boolean doOperation(OperationRequest req);
}
