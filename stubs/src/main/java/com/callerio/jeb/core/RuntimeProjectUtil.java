// Stand-in for the analysis engine: helpers over a project.
package com.callerio.jeb.core;

import com.callerio.jeb.core.units.IUnit;

import java.util.ArrayList;
import java.util.List;

public class RuntimeProjectUtil {
    /** All the project's units, each followed by its children, depth first. */
    public static List<IUnit> getAllUnits(IRuntimeProject prj) {
        List<IUnit> r = new ArrayList<>();
        for(IUnit unit : prj.getUnits()) {
            collect(unit, r);
        }
        return r;
    }

    private static void collect(IUnit unit, List<IUnit> r) {
        r.add(unit);
        for(IUnit child : unit.getChildren()) {
            collect(child, r);
        }
    }
}
