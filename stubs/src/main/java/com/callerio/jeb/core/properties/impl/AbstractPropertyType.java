// Stand-in for the analysis engine: a type of property whose values are of a Java class.
package com.callerio.jeb.core.properties.impl;

import com.callerio.jeb.core.properties.IPropertyType;

abstract class AbstractPropertyType<T> implements IPropertyType {
    private final Class<T> valueClass;
    private final T def;

    AbstractPropertyType(Class<T> valueClass, T def) {
        this.valueClass = valueClass;
        this.def = def;
    }

    @Override
    public T getDefault() {
        return def;
    }

    @Override
    public boolean validate(Object value) {
        return valueClass.isInstance(value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName().substring("PropertyType".length());
    }
}
