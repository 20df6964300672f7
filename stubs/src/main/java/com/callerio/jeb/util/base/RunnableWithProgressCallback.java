// Stand-in for the engine's library: a task that can report its progress.
package com.callerio.jeb.util.base;

/** The executor of the task sets its callback before running it. */
public abstract class RunnableWithProgressCallback implements Runnable {
    /** Where the task reports its progress; may be null. */
    protected IProgressCallback callback;

    public void setCallback(IProgressCallback callback) {
        this.callback = callback;
    }
}
