// Stand-in for the analysis engine: a namespace of property definitions, a region of its parent.
package com.callerio.jeb.core.properties;

import java.util.List;

public interface IPropertyDefinitionManager {
    /** The name of the region in its parent, null for the root. */
    String getRegion();

    /** "" for the root, else the parent's namespace, a dot and the region: ".parent.region". */
    String getNamespace();

    String getDescription();

    /** 0x20: the children keep the order they were added in. */
    int getFlags();

    boolean isRoot();

    IPropertyDefinitionManager getParent();

    List<IPropertyDefinitionManager> getChildren();

    boolean hasChildren();

    /** The definitions of this namespace, grouped; the default group (named "") first. */
    List<IPropertyDefinitionGroup> getGroups();

    /** The definitions of this namespace, in every group. */
    List<IPropertyDefinition> getDefinitions();
}
