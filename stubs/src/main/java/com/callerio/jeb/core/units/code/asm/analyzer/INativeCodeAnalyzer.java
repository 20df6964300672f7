// Stand-in for the analysis engine: the analyser of a native unit's code: it takes the branch
// targets the user tells, and analyses again when asked, after which the references to the
// routines include those targets.
package com.callerio.jeb.core.units.code.asm.analyzer;

import com.callerio.jeb.core.units.code.IInstruction;

public interface INativeCodeAnalyzer<InsnType extends IInstruction> {
    /**
     * @param resolved true for the target the instruction goes to (replacing the one told before),
     *            false to add a candidate
     * @param reanalyze true to have the next analysis take the target in
     */
    void recordDynamicBranchTarget(long address, boolean resolved, IBranchTarget target, boolean reanalyze);

    /** @param target the candidate to forget, null for all of them */
    void unrecordDynamicBranchTarget(long address, boolean resolved, IBranchTarget target);

    /** Whether something told since the last analysis waits for one. */
    boolean needsAnalysis();

    void analyze();
}
