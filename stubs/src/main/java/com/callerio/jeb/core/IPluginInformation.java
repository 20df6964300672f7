// Stand-in for the analysis engine: what a plugin tells of itself.
package com.callerio.jeb.core;

public interface IPluginInformation {
    String getName();

    String getDescription();

    String getAuthor();

    /** May be null. */
    String getVersion();
}
