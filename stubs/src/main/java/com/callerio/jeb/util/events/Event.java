// Stand-in for the engine's library: a plain event.
package com.callerio.jeb.util.events;

public class Event implements IEvent {
    private final Object type;
    private final Object data;
    private Object source;

    public Event(Object type, Object data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public Object getType() {
        return type;
    }

    @Override
    public Object getSource() {
        return source;
    }

    void setSource(Object source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return type + ": " + data;
    }
}
