// Stand-in for the engine's library: an object that listeners can watch.
package com.callerio.jeb.util.events;

public interface IEventSource {
    void addListener(IEventListener listener);

    void removeListener(IEventListener listener);
}
