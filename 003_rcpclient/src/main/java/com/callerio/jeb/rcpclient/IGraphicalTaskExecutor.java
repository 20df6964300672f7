package com.callerio.jeb.rcpclient;

/**
 * Runs a long task while the user sees that it runs.
 */
public interface IGraphicalTaskExecutor {
    /**
     * Runs the task and returns once it is done.
     */
    void executeTask(String taskName, Runnable runnable);
}
