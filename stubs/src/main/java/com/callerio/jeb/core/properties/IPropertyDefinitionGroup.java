// Stand-in for the analysis engine: a named group of the definitions of a namespace.
package com.callerio.jeb.core.properties;

import java.util.List;

public interface IPropertyDefinitionGroup {
    /** "" for the default group. */
    String getName();

    boolean isDefaultGroup();

    List<IPropertyDefinition> getDefinitions();
}
