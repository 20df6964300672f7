// Stand-in for the analysis engine: the routines of a unit that a signature package matched.
package com.callerio.jeb.core.units.code.asm.sig.codeless;

public class MatchingState {
    final CodelessSignaturePackageEntry entry;
    private final String log;

    MatchingState(CodelessSignaturePackageEntry entry, String log) {
        this.entry = entry;
        this.log = log;
    }

    /** A line for each routine matched. */
    public String getResultLog() {
        return log;
    }
}
