// Stand-in for the analysis engine: what the user tells of an instruction: how it moves the stack
// pointer, and the prototype of the routine it calls.
package com.callerio.jeb.core.units.code.asm.items;

import com.callerio.jeb.core.units.code.asm.type.IPrototypeItem;

public class InstructionHints {
    private Integer stackPointerDelta;
    private IPrototypeItem callsitePrototype;

    /** In bytes; null if not told. */
    public Integer getStackPointerDelta() {
        return stackPointerDelta;
    }

    public void setStackPointerDelta(Integer stackPointerDelta) {
        this.stackPointerDelta = stackPointerDelta;
    }

    public IPrototypeItem getCallsitePrototype() {
        return callsitePrototype;
    }

    public void setCallsitePrototype(IPrototypeItem callsitePrototype) {
        this.callsitePrototype = callsitePrototype;
    }
}
