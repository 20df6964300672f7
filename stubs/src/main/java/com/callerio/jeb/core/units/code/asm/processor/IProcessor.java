// Stand-in for the analysis engine: the processor of a native code unit.
package com.callerio.jeb.core.units.code.asm.processor;

import com.callerio.jeb.core.units.codeobject.ProcessorType;

public interface IProcessor {
    /** Null for a processor the engine does not know. */
    ProcessorType getType();
}
