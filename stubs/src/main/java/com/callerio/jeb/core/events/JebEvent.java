// Stand-in for the analysis engine: an event emitted by the engine's context, projects and units.
package com.callerio.jeb.core.events;

import com.callerio.jeb.util.events.Event;

public class JebEvent extends Event {
    public JebEvent(J type, Object data) {
        super(type, data);
    }

    @Override
    public J getType() {
        return (J)super.getType();
    }
}
