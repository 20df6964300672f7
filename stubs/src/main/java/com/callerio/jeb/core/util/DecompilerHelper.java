// Stand-in for the analysis engine: finds the decompiler of a code unit.
package com.callerio.jeb.core.util;

import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.units.code.IDecompilerUnit;
import com.callerio.jeb.core.units.code.impl.ClassFileUnit;

public class DecompilerHelper {
    /** Whether a decompiler exists for that kind of code unit. */
    public static boolean hasDecompilerFor(ICodeUnit unit) {
        return unit instanceof ClassFileUnit;
    }

    /** The unit's decompiler, created on first use as a child of the unit; null if none exists. */
    public static IDecompilerUnit getDecompiler(ICodeUnit unit) {
        return unit instanceof ClassFileUnit ? ((ClassFileUnit)unit).getDecompilerUnit() : null;
    }
}
