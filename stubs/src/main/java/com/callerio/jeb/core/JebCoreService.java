// Stand-in for the analysis engine: the entry point to the engine.
package com.callerio.jeb.core;

import com.callerio.jeb.core.impl.EnginesContext;

public class JebCoreService {
    private static IEnginesContext defaultContext;

    /** The engine's context, created on the first call. */
    public static synchronized IEnginesContext getDefaultEnginesContext() {
        if(defaultContext == null) {
            defaultContext = new EnginesContext();
        }
        return defaultContext;
    }
}
