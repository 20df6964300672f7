// Stand-in for the engine's library: a history of items.
package com.callerio.jeb.util.collect;

import com.callerio.jeb.util.events.Event;
import com.callerio.jeb.util.events.EventSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The history holds the items left behind, most recent last; the current item is not held.
 * Listeners are notified of every change with an event whose type is {@link #EVENT_CHANGED}.
 */
public class ItemHistory<T> extends EventSource {
    public static final String EVENT_CHANGED = "ItemHistoryChanged";

    private final List<T> items = new ArrayList<>();

    /** Record the item being left. */
    public void add(T item) {
        synchronized(this) {
            items.add(item);
        }
        changed();
    }

    /** A copy of the items, oldest first. */
    public synchronized List<T> get() {
        return new ArrayList<>(items);
    }

    /** Where the current item stands among the items: after all of them. */
    public synchronized int position() {
        return items.size();
    }

    /** Notify the listeners, outside the lock so that they may read the history from any thread. */
    private void changed() {
        notifyListeners(new Event(EVENT_CHANGED, null));
    }
}
