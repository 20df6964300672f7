// Stand-in for the analysis engine: a branch target, written as the routine's name or as the code
// pointer ("0x1139").
package com.callerio.jeb.core.units.code.asm.analyzer;

import com.callerio.jeb.core.units.code.CodePointer;
import com.callerio.jeb.core.units.code.asm.items.INativeMethodItem;

public class BranchTarget implements IBranchTarget {
    private final INativeMethodItem routine;
    private final CodePointer pointer;

    public BranchTarget(INativeMethodItem routine) {
        this.routine = routine;
        this.pointer = null;
    }

    public BranchTarget(CodePointer pointer) {
        this.routine = null;
        this.pointer = pointer;
    }

    /** Null for an address. */
    public INativeMethodItem getRoutine() {
        return routine;
    }

    /** Null for a routine. */
    public CodePointer getInternalAddress() {
        return pointer;
    }

    /** Targets written alike are the same. */
    @Override
    public boolean equals(Object o) {
        return o instanceof BranchTarget && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return routine != null ? routine.getName() : pointer.toString();
    }
}
