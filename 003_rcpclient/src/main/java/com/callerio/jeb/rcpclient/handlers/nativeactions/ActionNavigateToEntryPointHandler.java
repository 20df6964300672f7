/*
 * Command that moves the active part's view to the entry-point address of its native code unit. It
 * is enabled only when a part is set and its unit reports an address other than -1, the value used
 * for no entry point. execute repeats these checks, also requires a unit part manager for the
 * part, and returns silently when any of them fails.
 */
package com.callerio.jeb.rcpclient.handlers.nativeactions;

import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.rcpclient.parts.UnitPartManager;
import com.callerio.jeb.util.format.Strings;

public class ActionNavigateToEntryPointHandler extends NativeCodeBaseHandler {
    public ActionNavigateToEntryPointHandler() {
        super("gotoEntryPoint", "Go to entry-point", AS_UNSPECIFIED);
    }

    @Override
    public boolean canExecute() {
        if(part == null) {
            return false;
        }
        INativeCodeUnit<?> pbcu = getNativeCodeUnit(part);
        return pbcu != null && pbcu.getEntryPointAddress() != -1L;
    }

    @Override
    public void execute() {
        if(part == null) {
            return;
        }
        UnitPartManager upm = context.getPartManager().getUnitPartManager(part);
        if(upm == null) {
            return;
        }
        INativeCodeUnit<?> pbcu = getNativeCodeUnit(part);
        if(pbcu == null) {
            return;
        }
        long addr = pbcu.getEntryPointAddress();
        if(addr == -1L) {
            return;
        }
        // The address is formatted as uppercase hex with an h suffix. For example, 4198400
        // (0x401000) becomes "401000h", which is the string passed to setActiveAddress.
        String address = Strings.ff("%Xh", addr);
        upm.setActiveAddress(address, null, true, true);
    }
}
