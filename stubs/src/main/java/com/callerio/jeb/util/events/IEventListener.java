// Stand-in for the engine's library: receives events from an event source.
package com.callerio.jeb.util.events;

public interface IEventListener {
    void onEvent(IEvent e);
}
