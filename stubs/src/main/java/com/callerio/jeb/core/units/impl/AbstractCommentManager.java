// Stand-in for the analysis engine: a unit's comments by address, kept in memory.
package com.callerio.jeb.core.units.impl;

import com.callerio.jeb.core.events.J;
import com.callerio.jeb.core.events.JebEvent;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.util.events.EventSource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @param <U> the unit
 * @param <A> the kind of address the unit uses
 */
public abstract class AbstractCommentManager<U extends IUnit, A> {
    private final U unit;
    private final Map<String, Comment> comments = new LinkedHashMap<>();

    protected AbstractCommentManager(U unit) {
        this.unit = unit;
    }

    /** Address to comment. */
    public synchronized Map<String, Comment> getComments() {
        return new LinkedHashMap<>(comments);
    }

    public synchronized Comment getComment(String address) {
        return comments.get(address);
    }

    /** Set the comment at an address, or remove it when null or empty; fires J.UnitChange. */
    public void setComment(String address, Comment comment) {
        synchronized(this) {
            if(comment == null || comment.isEmpty()) {
                comments.remove(address);
            }
            else {
                comments.put(address, comment);
            }
        }
        if(unit instanceof EventSource) {
            ((EventSource)unit).notifyListeners(new JebEvent(J.UnitChange, address));
        }
    }
}
