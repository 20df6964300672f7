// Stand-in for the analysis engine: how a batch of decompilations runs.
package com.callerio.jeb.core.units.code;

import com.callerio.jeb.util.base.IProgressCallback;

public class DecompilationOptions {
    private IProgressCallback callback;
    private long maxTimePerMethod;
    private long maxTimeTotal;

    public IProgressCallback getCallback() {
        return callback;
    }

    /** In milliseconds; 0 for no limit. */
    public long getMaxTimePerMethod() {
        return maxTimePerMethod;
    }

    /** In milliseconds; 0 for no limit. */
    public long getMaxTimeTotal() {
        return maxTimeTotal;
    }

    public static class Builder {
        private final DecompilationOptions o = new DecompilationOptions();

        public static Builder newInstance() {
            return new Builder();
        }

        public Builder callback(IProgressCallback callback) {
            o.callback = callback;
            return this;
        }

        public Builder maxTimePerMethod(long ms) {
            o.maxTimePerMethod = ms;
            return this;
        }

        public Builder maxTimeTotal(long ms) {
            o.maxTimeTotal = ms;
            return this;
        }

        public DecompilationOptions build() {
            return o;
        }
    }
}
