// Stand-in for the analysis engine: what the analysis of a native unit's code knows.
package com.callerio.jeb.core.units.code.asm.analyzer;

public interface INativeCodeModel {
    /** Never null: an empty resolution if nothing is told of the instruction at the address. */
    IBranchResolution getDynamicBranchResolution(long address);
}
