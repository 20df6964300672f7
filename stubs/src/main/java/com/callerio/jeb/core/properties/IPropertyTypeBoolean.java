// Stand-in for the analysis engine: the type of properties whose values are Booleans.
package com.callerio.jeb.core.properties;

public interface IPropertyTypeBoolean extends IPropertyType {
    @Override
    Boolean getDefault();
}
