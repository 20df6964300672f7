// Stand-in for the analysis engine: look-ups in a tree of property definition managers.
package com.callerio.jeb.core.properties.impl;

import com.callerio.jeb.core.properties.IPropertyDefinition;
import com.callerio.jeb.core.properties.IPropertyDefinitionManager;

public class PropertyUtil {
    /** The definition of a property (".region.Name") in the manager or its descendants, or null. */
    public static IPropertyDefinition getDefinition(IPropertyDefinitionManager pdm, String name) {
        String prefix = pdm.getNamespace() + ".";
        if(!name.startsWith(prefix)) {
            return null;
        }
        for(IPropertyDefinition def : pdm.getDefinitions()) {
            if(name.equals(prefix + def.getName())) {
                return def;
            }
        }
        for(IPropertyDefinitionManager child : pdm.getChildren()) {
            IPropertyDefinition def = getDefinition(child, name);
            if(def != null) {
                return def;
            }
        }
        return null;
    }

    /**
     * Whether the manager or one of its descendants holds a definition having every must-have flag
     * and no can't-have flag.
     */
    public static boolean hasDescendants(IPropertyDefinitionManager pdm, int mustHaveFlags, int cantHaveFlags) {
        for(IPropertyDefinition def : pdm.getDefinitions()) {
            if((def.getFlags() & mustHaveFlags) == mustHaveFlags && (def.getFlags() & cantHaveFlags) == 0) {
                return true;
            }
        }
        for(IPropertyDefinitionManager child : pdm.getChildren()) {
            if(hasDescendants(child, mustHaveFlags, cantHaveFlags)) {
                return true;
            }
        }
        return false;
    }

    /** Bits 4-6 of a definition's flags: 1 tiny, 2 small, 3 large, 4 extra; else normal. */
    public static PropertyInputSizeHint getSizeHint(int flags) {
        int hint = (flags >> 4) & 7;
        return hint < PropertyInputSizeHint.values().length ? PropertyInputSizeHint.values()[hint]
                : PropertyInputSizeHint.NORMAL;
    }
}
