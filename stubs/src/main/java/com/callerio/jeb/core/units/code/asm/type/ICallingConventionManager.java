// Stand-in for the analysis engine: the calling conventions of a unit's processor, and those the
// user added.
package com.callerio.jeb.core.units.code.asm.type;

import java.util.List;

public interface ICallingConventionManager {
    List<ICallingConvention> getConventions();

    /** The processor's usual convention: the first of the list. */
    ICallingConvention getDefaultConvention();

    /** By its name or one of its alternate names; null if unknown. */
    ICallingConvention getConvention(String name);

    void addConvention(ICallingConvention cc);
}
