// Stand-in for the analysis engine: the type of properties whose values are paths of folders.
package com.callerio.jeb.core.properties.impl;

import com.callerio.jeb.core.properties.IPropertyTypePath;

public class PropertyTypePath extends PropertyTypeString implements IPropertyTypePath {
    public PropertyTypePath(String def) {
        super(def);
    }
}
