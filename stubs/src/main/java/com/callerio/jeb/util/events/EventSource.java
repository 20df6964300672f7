// Stand-in for the engine's library: keeps listeners and notifies them, then passes the event on
// to the parent source, if any.
package com.callerio.jeb.util.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventSource implements IEventSource {
    private final List<IEventListener> listeners = new CopyOnWriteArrayList<>();
    private EventSource parentSource;

    public EventSource() {
    }

    public EventSource(EventSource parentSource) {
        this.parentSource = parentSource;
    }

    @Override
    public void addListener(IEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(IEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Notify this source's listeners, then those of its parents. An event with no source gets this
     * object as its source.
     */
    public void notifyListeners(IEvent e) {
        if(e instanceof Event && e.getSource() == null) {
            ((Event)e).setSource(this);
        }
        for(IEventListener listener : listeners) {
            listener.onEvent(e);
        }
        if(parentSource != null) {
            parentSource.notifyListeners(e);
        }
    }
}
