// Stand-in for the analysis engine: a project, its artifacts and their units, kept in memory.
package com.callerio.jeb.core.impl;

import com.callerio.jeb.core.BookmarkManager;
import com.callerio.jeb.core.IArtifact;
import com.callerio.jeb.core.IRuntimeProject;
import com.callerio.jeb.core.events.J;
import com.callerio.jeb.core.events.JebEvent;
import com.callerio.jeb.core.input.IInput;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.IUnitProcessor;
import com.callerio.jeb.core.units.impl.AbstractUnit;
import com.callerio.jeb.core.units.impl.UnitFactory;
import com.callerio.jeb.util.events.EventSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RuntimeProject extends EventSource implements IRuntimeProject {
    private final String name;
    private final List<Artifact> artifacts = new CopyOnWriteArrayList<>();
    private final BookmarkManager bookmarkManager = new BookmarkManager();
    RuntimeProject(EnginesContext engctx, String name) {
        super(engctx);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IUnit processInput(IInput input) {
        Artifact artifact = new Artifact(input);
        AbstractUnit unit = UnitFactory.create(input.getName(), input, artifact, this);
        artifact.unit = unit;
        artifacts.add(artifact);
        notifyListeners(new JebEvent(J.UnitCreated, unit));
        unit.process();
        return unit;
    }

    @Override
    public int getArtifactCount() {
        return artifacts.size();
    }

    @Override
    public List<IUnit> getUnits() {
        List<IUnit> r = new ArrayList<>();
        for(Artifact a : artifacts) {
            r.add(a.unit);
        }
        return r;
    }

    @Override
    public BookmarkManager getBookmarkManager() {
        return bookmarkManager;
    }

    public IUnitProcessor getProcessor() {
        return UnitFactory::getUnitIdentifiers;
    }

    @Override
    public String toString() {
        return name;
    }

    static class Artifact implements IArtifact {
        private final IInput input;
        IUnit unit;

        Artifact(IInput input) {
            this.input = input;
        }

        @Override
        public String getName() {
            return input.getName();
        }

        @Override
        public IInput getInput() {
            return input;
        }
    }
}
