// Stand-in for the analysis engine: the type of a property's values.
package com.callerio.jeb.core.properties;

public interface IPropertyType {
    /** The value of a property that was given none. */
    Object getDefault();

    /** Whether the value (a Boolean, an Integer or a String, by the type) is allowed. */
    boolean validate(Object value);
}
