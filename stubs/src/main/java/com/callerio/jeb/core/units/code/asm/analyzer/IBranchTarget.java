// Stand-in for the analysis engine: where a branch may go: a routine, or an address of code.
package com.callerio.jeb.core.units.code.asm.analyzer;

public interface IBranchTarget {
}
