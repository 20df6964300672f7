// Stand-in for the analysis engine: a disassembler of machine code.
package com.callerio.jeb.core.units.code.asm;

import com.callerio.jeb.core.units.code.IInstruction;
import com.callerio.jeb.core.units.codeobject.ProcessorType;

import java.util.List;

public interface INativeDisassemblerPlugin<InsnType extends IInstruction> {
    /** The processors whose code it disassembles. */
    List<ProcessorType> getProcessorTypes();
}
