// Stand-in for the analysis engine: the type of properties whose values are true or false.
package com.callerio.jeb.core.properties.impl;

import com.callerio.jeb.core.properties.IPropertyTypeBoolean;

public class PropertyTypeBoolean extends AbstractPropertyType<Boolean> implements IPropertyTypeBoolean {
    public PropertyTypeBoolean(boolean def) {
        super(Boolean.class, def);
    }
}
