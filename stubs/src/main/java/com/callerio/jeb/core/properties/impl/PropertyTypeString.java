// Stand-in for the analysis engine: the type of properties whose values are texts.
package com.callerio.jeb.core.properties.impl;

import com.callerio.jeb.core.properties.IPropertyTypeString;

public class PropertyTypeString extends AbstractPropertyType<String> implements IPropertyTypeString {
    public PropertyTypeString(String def) {
        super(String.class, def);
    }
}
