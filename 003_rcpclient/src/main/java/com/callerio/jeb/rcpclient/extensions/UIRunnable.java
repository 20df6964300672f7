/*
 * Lets subclasses put their work in runi, which the final run method always calls.
 */
package com.callerio.jeb.rcpclient.extensions;

/**
 * Work posted to the display's thread; it goes in {@link #runi()}.
 */
public abstract class UIRunnable implements Runnable {
    public abstract void runi();

    @Override
    public final void run() {
        runi();
    }
}
