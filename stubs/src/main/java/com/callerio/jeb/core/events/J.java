// Stand-in for the analysis engine: the types of the engine's events.
package com.callerio.jeb.core.events;

public enum J {
    ProjectLoaded,
    ProjectClosing,
    ProjectUnloaded,
    UnitCreated,
    UnitProcessed,
    UnitChange,
    UnitDisposed
}
