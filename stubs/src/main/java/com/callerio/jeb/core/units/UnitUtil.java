// Stand-in for the analysis engine: helpers over units.
package com.callerio.jeb.core.units;

import com.callerio.jeb.core.IArtifact;
import com.callerio.jeb.core.IUnitCreator;

public class UnitUtil {
    /** The names of the unit and its parent units, from the top, separated by '/'. */
    public static String buildFullyQualifiedUnitPath(IUnit unit) {
        return buildFullyQualifiedUnitPath(unit, false, "/");
    }

    /**
     * The names of the unit and its parent units, from the top.
     * 
     * @param includeArtifact start with the name of the artifact the top-level unit comes from
     * @param separator what goes between two names
     */
    public static String buildFullyQualifiedUnitPath(IUnit unit, boolean includeArtifact, String separator) {
        StringBuilder sb = new StringBuilder(unit.getName());
        IUnitCreator parent = unit.getParent();
        while(parent instanceof IUnit) {
            sb.insert(0, separator).insert(0, parent.getName());
            parent = ((IUnit)parent).getParent();
        }
        if(includeArtifact && parent instanceof IArtifact) {
            sb.insert(0, separator).insert(0, parent.getName());
        }
        return sb.toString();
    }
}
