/*
 * Navigates to an address from anywhere in the client, reusing an existing view of the unit when
 * there is one.
 */
package com.callerio.jeb.rcpclient.actions;

import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.parts.PartManager;
import com.callerio.jeb.rcpclient.parts.UnitPartManager;

import java.util.List;

/**
 * Actions done in the client's views.
 */
public class GraphicalActionExecutor {
    /**
     * Goes to an address of a unit: in the part showing the unit that was focused last, or in a new
     * part showing it if there is none. The part gets the focus.
     *
     * @return true if a fragment of the part shows the address
     */
    public static boolean gotoAddress(RcpClientContext context, IUnit unit, String address) {
        if(unit == null || address == null) {
            return false;
        }
        PartManager pm = context.getPartManager();
        // Every unit part manager bound to the unit contributes its part, so a unit shown in
        // several parts gives several candidates.
        List<IMPart> candidates = pm.getPartManagersForUnit(unit).stream().map(UnitPartManager::getPart).toList();
        IMPart part = pm.getMostRecentlyFocused(candidates);
        if(part == null) {
            part = pm.getOrCreatePart(unit);
        }
        // The part is focused before the address is set, so it is already in front when it
        // navigates; the result is whatever setActiveAddress reports.
        pm.focus(part);
        return pm.getUnitPartManager(part).setActiveAddress(address, null, true, true);
    }
}
