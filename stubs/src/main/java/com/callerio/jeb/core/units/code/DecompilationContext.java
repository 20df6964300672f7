// Stand-in for the analysis engine: a batch of decompilations: its options and its failures.
package com.callerio.jeb.core.units.code;

import java.util.ArrayList;
import java.util.List;

public class DecompilationContext {
    private final DecompilationOptions options;
    private final List<String> failedAddresses = new ArrayList<>();

    public DecompilationContext(DecompilationOptions options) {
        this.options = options;
    }

    public DecompilationOptions getOptions() {
        return options;
    }

    /** The addresses that could not be decompiled, or that the time limit left out. */
    public List<String> getFailedAddresses() {
        return failedAddresses;
    }
}
