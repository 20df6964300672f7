// Stand-in for the analysis engine: the type of properties whose values are Integers.
package com.callerio.jeb.core.properties;

public interface IPropertyTypeInteger extends IPropertyType {
    @Override
    Integer getDefault();
}
