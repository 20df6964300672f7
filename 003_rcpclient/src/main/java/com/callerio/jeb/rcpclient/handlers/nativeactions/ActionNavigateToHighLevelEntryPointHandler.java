/*
 * Command that moves the active part's view to the high-level entry-point address of its native
 * code unit, which the help text links to a program's main() routine. Both canExecute and execute
 * treat -1 as no such address. execute also needs the part's unit part manager and stops without a
 * message when any lookup returns null.
 */
package com.callerio.jeb.rcpclient.handlers.nativeactions;

import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.rcpclient.parts.UnitPartManager;
import com.callerio.jeb.util.format.Strings;

public class ActionNavigateToHighLevelEntryPointHandler extends NativeCodeBaseHandler {
    public ActionNavigateToHighLevelEntryPointHandler() {
        super("gotoHighLevelEntryPoint", "Go to high-level entry-point",
                "The high-level entry-point is optionnaly identified and corresponds to a program's main() routine",
                null, AS_UNSPECIFIED);
    }

    @Override
    public boolean canExecute() {
        if(part == null) {
            return false;
        }
        INativeCodeUnit<?> pbcu = getNativeCodeUnit(part);
        // Since the high-level entry point is optional, -1 is an expected result here, and it
        // keeps the command disabled.
        return pbcu != null && pbcu.getHighLevelEntryPointAddress() != -1L;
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
        long addr = pbcu.getHighLevelEntryPointAddress();
        // Rechecked because the unit's answer may differ from the one canExecute saw.
        if(addr == -1L) {
            return;
        }

        // Uppercase hex plus h: 268439552 (0x10001000) gives "10001000h".
        String address = Strings.ff("%Xh", addr);
        upm.setActiveAddress(address, null, true, true);
    }
}
