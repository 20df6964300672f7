package com.callerio.jeb.rcpclient.handlers.nativeactions;

import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.code.IDecompilerUnit;
import com.callerio.jeb.core.units.code.asm.decompiler.INativeDecompilerUnit;
import com.callerio.jeb.core.util.DecompilerHelper;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.handlers.HandlerUtil;
import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;

/**
 * Base of the handlers of the Native menu, which work on the native code unit of the active part.
 */
public abstract class NativeCodeBaseHandler extends JebBaseHandler {
    public NativeCodeBaseHandler(String id, String label, int style) {
        super(id, label, style);
    }

    public NativeCodeBaseHandler(String id, String label, String tooltip, String icon, int style) {
        super(id, label, style, tooltip, icon, 0);
    }

    /**
     * @return the native code unit that the part shows, null if it shows none
     */
    public INativeCodeUnit<?> getNativeCodeUnit(IMPart part) {
        // Only unit parts map to a unit, so for the explorer and the panels this gives null; the
        // instanceof test also turns a unit that is not native into null.
        IUnit unit = context.getPartManager().getUnitForPart(part);
        return unit instanceof INativeCodeUnit ? (INativeCodeUnit<?>)unit : null;
    }

    /**
     * The decompiler of the native code unit of the active part: the decompiler among the unit's
     * children.
     *
     * @param silent true to tell the user nothing when there is none, or it cannot be processed
     * @param process true to process the decompiler if it is not processed yet
     * @return null if there is none, or it could not be processed
     */
    protected INativeDecompilerUnit<?> checkDecompiler(boolean silent, boolean process) {
        // With no active part, or no native unit in it, decomp stays null and the error branch
        // below runs.
        INativeCodeUnit<?> unit = part == null ? null : getNativeCodeUnit(part);
        IDecompilerUnit decomp = unit == null ? null : DecompilerHelper.getDecompiler(unit);
        if(decomp instanceof INativeDecompilerUnit) {
            // A failed processing returns null with no message from this method; whether the user
            // hears of it is left to processUnit and its silent flag.
            if(process && !HandlerUtil.processUnit(getShell(), context, decomp, silent)) {
                return null;
            }
            return (INativeDecompilerUnit<?>)decomp;
        }
        if(!silent) {
            UI.error("The active view shows no native code unit that has a decompiler.");
        }
        return null;
    }
}
