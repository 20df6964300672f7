package com.callerio.jeb.rcpclient.util;

import java.util.ArrayList;
import java.util.List;

/**
 * History of the strings typed in a text field, the oldest first. A string recorded again moves
 * to the end.
 */
public class TextHistory {
    private List<String> entries = new ArrayList<>();

    public void record(String s) {
        entries.remove(s);
        entries.add(s);
    }

    public boolean remove(String s) {
        return entries.remove(s);
    }

    public void clear() {
        entries.clear();
    }

    public int size() {
        return entries.size();
    }

    /**
     * @return a copy of the entries, the oldest first
     */
    public List<String> getAll() {
        return new ArrayList<>(entries);
    }
}
