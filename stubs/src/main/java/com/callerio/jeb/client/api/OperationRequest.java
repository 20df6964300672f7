// Stand-in for the client API: a request to do an operation.
package com.callerio.jeb.client.api;

public class OperationRequest {
    private final Operation operation;

    public OperationRequest(Operation operation) {
        this.operation = operation;
    }

    public Operation getOperation() {
        return operation;
    }
}
