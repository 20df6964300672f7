// Stand-in for the analysis engine: the engine's context, holding the loaded projects.
package com.callerio.jeb.core;

import com.callerio.jeb.core.properties.IPropertyManager;
import com.callerio.jeb.core.units.code.asm.INativeDisassemblerPlugin;
import com.callerio.jeb.util.events.IEventSource;

import java.util.List;

/**
 * Its listeners receive the events of its projects and their units too.
 */
public interface IEnginesContext extends IEventSource {
    /** Create a project and fire {@code J.ProjectLoaded}. */
    IRuntimeProject loadProject(String name);

    List<IRuntimeProject> getProjects();

    /**
     * The engine's settings; among them ".PluginsFolder" and ".SignaturesFolder", the folders of
     * the plugins and of the codeless signature packages.
     */
    IPropertyManager getPropertyManager();

    IPluginManager getPluginManager();

    List<INativeDisassemblerPlugin<?>> getNativeDisassemblerPlugins();
}
