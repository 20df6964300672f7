// Stand-in for the analysis engine: the engine's context, a list of projects kept in memory.
package com.callerio.jeb.core.impl;

import com.callerio.jeb.core.IEnginesContext;
import com.callerio.jeb.core.IPluginManager;
import com.callerio.jeb.core.IRuntimeProject;
import com.callerio.jeb.core.events.J;
import com.callerio.jeb.core.events.JebEvent;
import com.callerio.jeb.core.properties.IPropertyManager;
import com.callerio.jeb.core.properties.impl.PropertyDefinitionManager;
import com.callerio.jeb.core.properties.impl.PropertyManager;
import com.callerio.jeb.core.properties.impl.PropertyTypePath;
import com.callerio.jeb.core.units.code.asm.INativeDisassemblerPlugin;
import com.callerio.jeb.core.units.code.asm.impl.ObjdumpDisassembler;
import com.callerio.jeb.util.events.EventSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EnginesContext extends EventSource implements IEnginesContext {
    private final List<IRuntimeProject> projects = new CopyOnWriteArrayList<>();
    private final PropertyDefinitionManager pdm = new PropertyDefinitionManager();
    private final PropertyManager propertyManager = new PropertyManager(pdm);
    private final PluginManager pluginManager = new PluginManager(propertyManager);
    private final List<INativeDisassemblerPlugin<?>> disassemblers = List.of(new ObjdumpDisassembler());

    /**
     * Defines the engine's settings: the folders of the plugins and of the signature packages, by
     * default "plugins" and "signatures" of the working folder.
     */
    public EnginesContext() {
        pdm.addDefinition("", "PluginsFolder", new PropertyTypePath("plugins"), "Folder of the plugin jars", 0);
        pdm.addDefinition("", "SignaturesFolder", new PropertyTypePath("signatures"),
                "Folder of the codeless signature packages", 0);
    }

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

    @Override
    public IPropertyManager getPropertyManager() {
        return propertyManager;
    }

    @Override
    public IPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public List<INativeDisassemblerPlugin<?>> getNativeDisassemblerPlugins() {
        return disassemblers;
    }
}
