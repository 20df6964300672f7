// Stand-in for the engine's library: a task run on its own thread, that can be cancelled.
package com.callerio.jeb.util.concurrent;

/**
 * Subclasses put their work in runi() and check isCancelled() as they go.
 */
public abstract class ActiveTask implements Runnable {
    private volatile boolean cancelled;
    private volatile boolean done;
    private Thread thread;

    /** The task's work. */
    public abstract void runi();

    @Override
    public final void run() {
        try {
            runi();
        }
        finally {
            done = true;
        }
    }

    /**
     * Run the task on a new daemon thread.
     * 
     * @param threadName name of the thread, or null for a default name
     */
    public synchronized void start(String threadName) {
        if(thread != null) {
            throw new IllegalStateException("The task was already started");
        }
        thread = new Thread(this, threadName != null ? threadName : getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Ask the task to stop; the task sees it through isCancelled().
     * 
     * @param interrupt true to also interrupt the task's thread
     */
    public synchronized void cancel(boolean interrupt) {
        cancelled = true;
        if(interrupt && thread != null) {
            thread.interrupt();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** True once runi() has returned or thrown. */
    public boolean isDone() {
        return done;
    }

    /**
     * Wait for the task to end, at most the given time (0 to wait without limit); returns at once
     * if it was not started.
     */
    public void join(long timeoutMs) throws InterruptedException {
        Thread t;
        synchronized(this) {
            t = thread;
        }
        if(t != null) {
            t.join(timeoutMs);
        }
    }
}
