// Stand-in for the client API: the operations a part may support.
package com.callerio.jeb.client.api;

public enum Operation {
    COPY,
    SELECT_ALL,
    CLEAR,
    FIND,
    FIND_NEXT,
    JUMP_TO
}
