// Stand-in for the analysis engine: the type of properties whose values are integers within
// bounds.
package com.callerio.jeb.core.properties.impl;

import com.callerio.jeb.core.properties.IPropertyTypeInteger;

public class PropertyTypeInteger extends AbstractPropertyType<Integer> implements IPropertyTypeInteger {
    private final int min;
    private final int max;

    public PropertyTypeInteger(int min, int max, int def) {
        super(Integer.class, def);
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean validate(Object value) {
        return super.validate(value) && (Integer)value >= min && (Integer)value <= max;
    }

    @Override
    public String toString() {
        return super.toString() + " [" + min + ", " + max + "]";
    }
}
