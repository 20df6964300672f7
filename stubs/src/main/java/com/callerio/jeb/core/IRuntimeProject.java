// Stand-in for the analysis engine: a project, the units made from the inputs given to it.
package com.callerio.jeb.core;

import com.callerio.jeb.core.input.IInput;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.IUnitProcessor;
import com.callerio.jeb.util.events.IEventSource;

import java.util.List;

public interface IRuntimeProject extends IEventSource {
    String getName();

    /**
     * Create the unit for an input (a folder or a .zip: a container; a .class or .jar: a code
     * unit; an ELF file: a native code unit; any other file: a binary unit), process it, add it to
     * the project and fire {@code J.UnitCreated}.
     */
    IUnit processInput(IInput input);

    int getArtifactCount();

    /** The top-level units, one per artifact. */
    List<IUnit> getUnits();

    BookmarkManager getBookmarkManager();

    IUnitProcessor getProcessor();
}
