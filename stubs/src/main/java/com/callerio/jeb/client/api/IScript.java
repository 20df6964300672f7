// Stand-in for the client API: a script, a class of a script file that the client runs.
package com.callerio.jeb.client.api;

public interface IScript {
    void run(IGraphicalClientContext ctx);
}
