// Stand-in for the analysis engine: the type of properties whose value is the id of one of a list
// of entries.
package com.callerio.jeb.core.properties.impl;

import com.callerio.jeb.core.properties.IPropertyTypeInteger;

import java.util.List;

public class PropertyTypeSelection extends AbstractPropertyType<Integer> implements IPropertyTypeInteger {
    private final List<E> entries;

    /**
     * @param def the id of the default entry
     */
    public PropertyTypeSelection(List<E> entries, int def) {
        super(Integer.class, def);
        this.entries = entries;
    }

    public List<E> getEntries() {
        return entries;
    }

    @Override
    public boolean validate(Object value) {
        for(E e : entries) {
            if(Integer.valueOf(e.id).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** An entry: its id (the property's value), its name and what it means. */
    public static class E {
        private final int id;
        private final String value;
        private final String description;

        public E(int id, String value, String description) {
            this.id = id;
            this.value = value;
            this.description = description;
        }

        public int getId() {
            return id;
        }

        public String getValue() {
            return value;
        }

        public String getDescription() {
            return description;
        }
    }
}
