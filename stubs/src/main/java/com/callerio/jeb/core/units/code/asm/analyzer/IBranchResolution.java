// Stand-in for the analysis engine: what the user told of where an instruction may branch: the
// target it goes to, and candidate targets.
package com.callerio.jeb.core.units.code.asm.analyzer;

import java.util.List;

public interface IBranchResolution {
    /** Whether nothing is told. */
    boolean isEmpty();

    /** Null if none is told. */
    IBranchTarget getResolvedTarget();

    List<IBranchTarget> getCandidates();
}
