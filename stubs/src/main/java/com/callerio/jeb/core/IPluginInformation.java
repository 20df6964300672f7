// Stand-in for the analysis engine: what a plugin says of itself.
package com.callerio.jeb.core;

public interface IPluginInformation {
    String getDescription();

    /** Null if the plugin gives none. */
    String getVersion();
}
