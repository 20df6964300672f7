// Stand-in for the engine's library: an event, its type, data and the object that emitted it.
package com.callerio.jeb.util.events;

public interface IEvent {
    Object getType();

    /** The object that emitted the event first, kept when the event is passed on to a parent. */
    Object getSource();
}
