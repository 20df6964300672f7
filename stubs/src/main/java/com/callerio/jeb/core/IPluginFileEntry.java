// Stand-in for the analysis engine: a plugin found in the engine's plugins folder, and the file
// it was loaded from.
package com.callerio.jeb.core;

import java.io.File;

public interface IPluginFileEntry<T extends IPlugin> {
    T getPluginObject();

    File getFile();

    /** Whether the plugin is a script rather than a class of a jar. */
    boolean isScriptPlugin();
}
