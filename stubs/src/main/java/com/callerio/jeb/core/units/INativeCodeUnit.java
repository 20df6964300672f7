// Stand-in for the analysis engine: a unit of machine code, such as the code of an ELF file.
package com.callerio.jeb.core.units;

import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.units.code.IInstruction;
import com.callerio.jeb.core.units.code.asm.analyzer.INativeCodeAnalyzer;
import com.callerio.jeb.core.units.code.asm.analyzer.INativeCodeModel;
import com.callerio.jeb.core.units.code.asm.items.INativeContinuousItem;
import com.callerio.jeb.core.units.code.asm.items.INativeMethodItem;
import com.callerio.jeb.core.units.code.asm.memory.IVirtualMemory;
import com.callerio.jeb.core.units.code.asm.processor.IProcessor;
import com.callerio.jeb.core.units.code.asm.type.ITypeManager;

import java.util.List;

public interface INativeCodeUnit<InsnType extends IInstruction> extends ICodeUnit {
    /** The address where the program starts; -1 if it has none. */
    long getEntryPointAddress();

    /** The address of the program's main routine; -1 if none is known. */
    long getHighLevelEntryPointAddress();

    /** The routines the unit defines, by address. */
    List<? extends INativeMethodItem> getInternalMethods();

    ITypeManager getTypeManager();

    IProcessor getProcessor();

    /** Null if no routine has that name. */
    INativeMethodItem getRoutineByName(String name);

    /** The instruction or the data item that starts at the address; null if none does. */
    INativeContinuousItem getNativeItemAt(long address);

    IVirtualMemory getMemory();

    INativeCodeModel getCodeModel();

    INativeCodeAnalyzer<InsnType> getCodeAnalyzer();
}
