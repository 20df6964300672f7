// Stand-in for the analysis engine: the engine's context, a list of projects kept in memory.
package com.callerio.jeb.core.impl;

import com.callerio.jeb.core.IEnginesContext;
import com.callerio.jeb.core.IRuntimeProject;
import com.callerio.jeb.core.events.J;
import com.callerio.jeb.core.events.JebEvent;
import com.callerio.jeb.util.events.EventSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EnginesContext extends EventSource implements IEnginesContext {
    private final List<IRuntimeProject> projects = new CopyOnWriteArrayList<>();

    @Override
    public IRuntimeProject loadProject(String name) {
        RuntimeProject prj = new RuntimeProject(this, name);
        projects.add(prj);
        prj.notifyListeners(new JebEvent(J.ProjectLoaded, prj));
        return prj;
    }

    @Override
    public List<IRuntimeProject> getProjects() {
        return new ArrayList<>(projects);
    }
}
