// Stand-in for the analysis engine: what makes the units of a project.
package com.callerio.jeb.core.units;

import java.util.List;

public interface IUnitProcessor {
    /** The parsers, one per kind of unit made from an input's bytes. */
    List<IUnitIdentifier> getUnitIdentifiers();
}
