// Stand-in for the engine's library: a back/forward history of items.
package com.callerio.jeb.util.collect;

import com.callerio.jeb.util.events.Event;
import com.callerio.jeb.util.events.EventSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The history holds the items left behind: those before the cursor (position()) are the
 * backward history, most recent last, and those at and after it the forward history. The
 * current item is not held. Listeners are notified of every change with an event whose type is
 * {@link #EVENT_CHANGED}.
 */
public class ItemHistory<T> extends EventSource {
    public static final String EVENT_CHANGED = "ItemHistoryChanged";

    private final List<T> items = new ArrayList<>();
    private int pos;

    /** Record the item being left: it goes at the cursor, and the forward history is dropped. */
    public void add(T item) {
        synchronized(this) {
            items.subList(pos, items.size()).clear();
            items.add(item);
            pos = items.size();
        }
        changed();
    }

    /**
     * Step back: the current item goes to the forward history.
     * 
     * @return the previous item, or null if there is none
     */
    public T goBackward(T current) {
        T r;
        synchronized(this) {
            if(pos == 0) {
                return null;
            }
            pos--;
            r = items.set(pos, current);
        }
        changed();
        return r;
    }

    /**
     * Step forward: the current item goes to the backward history.
     * 
     * @return the next item, or null if there is none
     */
    public T goForward(T current) {
        T r;
        synchronized(this) {
            if(pos == items.size()) {
                return null;
            }
            r = items.set(pos, current);
            pos++;
        }
        changed();
        return r;
    }

    /** A copy of the items, oldest first. */
    public synchronized List<T> get() {
        return new ArrayList<>(items);
    }

    /** The cursor: the count of items in the backward history. */
    public synchronized int position() {
        return pos;
    }

    /** Notify the listeners, outside the lock so that they may read the history from any thread. */
    private void changed() {
        notifyListeners(new Event(EVENT_CHANGED, null));
    }
}
