// Stand-in for the analysis engine: an instruction of a native unit's code, and the user's hints
// on it.
package com.callerio.jeb.core.units.code.asm.items;

import com.callerio.jeb.core.units.code.IInstruction;

public interface INativeInstructionItem extends INativeContinuousItem {
    IInstruction getInstruction();

    /** @param create true to create them if there are none; else null if there are none */
    InstructionHints getHints(boolean create);
}
