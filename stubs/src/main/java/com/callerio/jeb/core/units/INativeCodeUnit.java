// Stand-in for the analysis engine: a unit of native code.
package com.callerio.jeb.core.units;

import com.callerio.jeb.core.units.code.ICodeMethod;
import com.callerio.jeb.core.units.code.ICodeUnit;

import java.util.List;

/**
 * @param <InsnType> the type of the unit's instructions
 */
public interface INativeCodeUnit<InsnType> extends ICodeUnit {
    /** The routines the unit defines. */
    List<? extends ICodeMethod> getInternalMethods();
}
