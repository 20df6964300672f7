// Stand-in for the analysis engine: changes of properties of a manager, recorded to be set
// together.
package com.callerio.jeb.core.properties.impl;

import com.callerio.jeb.core.properties.IPropertyManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyChangeObject {
    private IPropertyManager pm;
    private final Map<String, Object> changes = new LinkedHashMap<>();

    /** Record the new value of a property of the manager (the one of the earlier changes). */
    void add(IPropertyManager pm, String name, Object value) {
        this.pm = pm;
        changes.put(name, value);
    }

    public boolean has(String name) {
        return changes.containsKey(name);
    }

    public Object get(String name) {
        return changes.get(name);
    }

    public int size() {
        return changes.size();
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    /** Set the recorded values on the manager; the object is then empty. */
    public void commit() {
        for(Map.Entry<String, Object> e : changes.entrySet()) {
            pm.setValue(e.getKey(), e.getValue());
        }
        changes.clear();
    }
}
