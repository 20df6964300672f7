// Stand-in for the analysis engine: finds the decompiler of a code unit.
package com.callerio.jeb.core.util;

import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.units.code.IDecompilerUnit;
import com.callerio.jeb.core.units.code.asm.impl.NativeCodeUnit;
import com.callerio.jeb.core.units.code.impl.ClassFileUnit;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class DecompilerHelper {
    /** Whether a decompiler exists for that kind of code unit. */
    public static boolean hasDecompilerFor(ICodeUnit unit) {
        return unit instanceof ClassFileUnit || unit instanceof NativeCodeUnit;
    }

    /**
     * The unit's decompiler, created on first use as a child of the unit (a native code unit adds
     * its own when processed); null if none exists.
     */
    public static IDecompilerUnit getDecompiler(ICodeUnit unit) {
        if(unit instanceof NativeCodeUnit) {
            for(IUnit child : unit.getChildren()) {
                if(child instanceof IDecompilerUnit) {
                    return (IDecompilerUnit)child;
                }
            }
        }
        return unit instanceof ClassFileUnit ? ((ClassFileUnit)unit).getDecompilerUnit() : null;
    }

    /**
     * The names of a property that lists plugins: names separated by commas.
     * 
     * @return a new set, which the caller may change
     */
    public static Set<String> parsePluginNamesListProperty(String value) {
        Set<String> names = new LinkedHashSet<>();
        for(String name : value.split(",")) {
            if(!name.isBlank()) {
                names.add(name.trim());
            }
        }
        return names;
    }

    /** The value of a property that lists the plugins of these names. */
    public static String createPluginNamesListProperty(Collection<String> names) {
        return String.join(",", names);
    }
}
