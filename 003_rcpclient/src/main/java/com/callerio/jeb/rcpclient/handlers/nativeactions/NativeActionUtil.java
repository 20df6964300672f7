package com.callerio.jeb.rcpclient.handlers.nativeactions;

import com.callerio.jeb.core.IUnitCreator;
import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.IUnit;

/**
 * Helpers of the native code actions.
 */
public class NativeActionUtil {
    /**
     * @return the native code unit that the unit is, or is under (a native decompiler's), null if
     *         there is none
     */
    public static INativeCodeUnit<?> getRelatedNativeCodeUnit(IUnit unit) {
        IUnitCreator u = unit;
        // The loop stops at the first native code unit, or at a parent that is not a unit (the
        // root creator), and that second case yields null.
        while(u instanceof IUnit && !(u instanceof INativeCodeUnit)) {
            u = ((IUnit)u).getParent();
        }
        return u instanceof INativeCodeUnit ? (INativeCodeUnit<?>)u : null;
    }
}
