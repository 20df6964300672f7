// Stand-in for the engine's library: a task with a result that can report its progress; the
// executor of the task sets its callback before running it.
package com.callerio.jeb.util.base;

import java.util.concurrent.Callable;

public abstract class CallableWithProgressCallback<V> implements Callable<V> {
    /** Where the task reports its progress; may be null. */
    protected IProgressCallback callback;

    public void setCallback(IProgressCallback callback) {
        this.callback = callback;
    }
}
