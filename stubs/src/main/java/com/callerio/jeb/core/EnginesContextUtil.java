// Stand-in for the analysis engine: helpers over the engine's context.
package com.callerio.jeb.core;

import java.util.List;

public class EnginesContextUtil {
    /** The first project loaded, or null if there is none. */
    public static IRuntimeProject getMainProject(IEnginesContext engctx) {
        List<IRuntimeProject> projects = engctx.getProjects();
        return projects.isEmpty() ? null : projects.get(0);
    }
}
