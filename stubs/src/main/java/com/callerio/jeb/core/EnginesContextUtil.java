// Stand-in for the analysis engine: helpers over the engine's context.
package com.callerio.jeb.core;

import java.util.List;

public class EnginesContextUtil {
    /** The first loaded project, or null. */
    public static IRuntimeProject getMainProject(IEnginesContext engctx) {
        if(engctx == null) {
            return null;
        }
        List<IRuntimeProject> projects = engctx.getProjects();
        return projects.isEmpty() ? null : projects.get(0);
    }
}
