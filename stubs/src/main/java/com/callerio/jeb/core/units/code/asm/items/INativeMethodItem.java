// Stand-in for the analysis engine: a routine of a native code unit. Its name is its signature,
// and its address is written as hex digits and 'h' ("1139h").
package com.callerio.jeb.core.units.code.asm.items;

import com.callerio.jeb.core.units.code.ICodeMethod;
import com.callerio.jeb.core.units.code.IInstruction;
import com.callerio.jeb.core.units.code.asm.type.IPrototypeItem;

import java.util.List;

public interface INativeMethodItem extends ICodeMethod {
    /** The routine's instructions, by address. */
    List<? extends IInstruction> getInstructions();

    /** Renames the routine: its name is also its signature. */
    void setName(String name);

    /** Null until one is set: the stand-in reads no types from the code. */
    IPrototypeItem getPrototype();

    void setPrototype(IPrototypeItem prototype);

    /** The name of the parameter at that index, null if it has none. */
    String getParameterName(int index);

    void setParameterNames(List<String> names);
}
