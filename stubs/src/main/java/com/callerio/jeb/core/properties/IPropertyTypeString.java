// Stand-in for the analysis engine: the type of properties whose values are Strings.
package com.callerio.jeb.core.properties;

public interface IPropertyTypeString extends IPropertyType {
    @Override
    String getDefault();
}
