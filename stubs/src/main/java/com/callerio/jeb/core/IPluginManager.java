// Stand-in for the analysis engine: the plugins of the engine's plugins folder.
package com.callerio.jeb.core;

import java.util.List;

public interface IPluginManager {
    /**
     * The plugins of a kind: an instance of each class of the folder's jars that implements the
     * interface, made with its no-argument constructor.
     */
    List<IPluginFileEntry<IPlugin>> getPluginEntries(Class<? extends IPlugin> type);
}
