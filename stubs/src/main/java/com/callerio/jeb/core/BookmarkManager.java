// Stand-in for the analysis engine: a project's bookmarks (favorites), kept in memory.
package com.callerio.jeb.core;

import com.callerio.jeb.core.units.IUnit;

import java.util.ArrayList;
import java.util.List;

public class BookmarkManager {
    public static class Bookmark {
        private final IUnit unit;
        private final String address;
        private final String description;

        Bookmark(IUnit unit, String address, String description) {
            this.unit = unit;
            this.address = address;
            this.description = description;
        }

        public IUnit getUnit() {
            return unit;
        }

        public String getAddress() {
            return address;
        }

        public String getDescription() {
            return description;
        }
    }

    private final List<Bookmark> bookmarks = new ArrayList<>();

    /** Set the bookmark at a unit address, replacing the one already there. */
    public synchronized void set(IUnit unit, String address, String description) {
        bookmarks.removeIf(b -> b.unit == unit && b.address.equals(address));
        bookmarks.add(new Bookmark(unit, address, description));
    }

    public synchronized List<Bookmark> getAll() {
        return new ArrayList<>(bookmarks);
    }
}
