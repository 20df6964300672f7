// Stand-in for the analysis engine: how many routines of a unit each signature package knows.
package com.callerio.jeb.core.units.code.asm.sig.codeless;

import java.util.Map;

public class LibraryIdentificationResults {
    private final Map<CodelessSignaturePackageEntry, Long> hits;

    LibraryIdentificationResults(Map<CodelessSignaturePackageEntry, Long> hits) {
        this.hits = hits;
    }

    /** Each package, with the count of the unit's routines it knows. */
    public Map<CodelessSignaturePackageEntry, Long> getHitsMap() {
        return hits;
    }
}
