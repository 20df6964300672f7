// Stand-in for the analysis engine: a plugin of the engine.
package com.callerio.jeb.core;

public interface IPlugin {
    /** What the plugin tells of itself; may be null. */
    IPluginInformation getPluginInformation();
}
