// Stand-in for the engine's library: receives the progress of a long task.
package com.callerio.jeb.util.base;

public interface IProgressCallback {
    /**
     * @param current work done so far
     * @param total total work, or a negative value if unknown
     */
    void progress(long current, long total);
}
