// Stand-in for the analysis engine: the native types of a unit: the primitive C types of its
// processor, a pointer to each, and the types created since from text.
package com.callerio.jeb.core.units.code.asm.type;

import java.util.Collection;
import java.util.List;

public interface ITypeManager {
    List<INativeType> getTypes();

    /** By name; null if unknown. */
    INativeType getType(String name);

    /** The pointer to a type, created if it is new. */
    INativeType createPointer(INativeType type);

    INativeType createArray(INativeType type, int count);

    ICallingConventionManager getCallingConventionManager();

    /**
     * @param cc null for the default convention of the processor
     */
    IPrototypeItem createPrototypeEx(ICallingConvention cc, List<INativeType> returnTypes,
            List<INativeType> parameterTypes, Collection<PrototypeAttribute> attributes);
}
