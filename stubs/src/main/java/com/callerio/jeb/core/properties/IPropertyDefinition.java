// Stand-in for the analysis engine: the definition of a property, named in its namespace.
package com.callerio.jeb.core.properties;

public interface IPropertyDefinition {
    String getName();

    String getDescription();

    IPropertyType getType();

    /**
     * 1: internal; 8: shown in a titled group of its own; bits 4-6: the size of its input box (see
     * PropertyUtil.getSizeHint).
     */
    int getFlags();
}
