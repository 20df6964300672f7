// Stand-in for the analysis engine: helpers over code units.
package com.callerio.jeb.core.units.code;

import com.callerio.jeb.core.actions.ActionContext;
import com.callerio.jeb.core.actions.ActionXrefsData;
import com.callerio.jeb.core.actions.Actions;

import java.util.List;

public class CodeUtil {
    /**
     * @param index which reference, in the order of the unit's code
     * @return the address of that reference to the item, or null if there is none
     */
    public static String findCodeItemReference(ICodeUnit unit, ICodeItem item, int index) {
        ActionXrefsData data = new ActionXrefsData();
        if(!unit.prepareExecution(new ActionContext(unit, Actions.QUERY_XREFS, 0, item.getAddress()), data)) {
            return null;
        }
        List<String> addresses = data.getAddresses();
        return index < addresses.size() ? addresses.get(index) : null;
    }
}
