// Stand-in for the analysis engine: helpers over code units.
package com.callerio.jeb.core.units.code;

import com.callerio.jeb.core.actions.ActionContext;
import com.callerio.jeb.core.actions.ActionXrefsData;
import com.callerio.jeb.core.actions.Actions;

import java.util.List;

public class CodeUtil {
    /** The address of the index-th reference to an item, or null. */
    public static String findCodeItemReference(ICodeUnit unit, ICodeItem item, int index) {
        ActionXrefsData data = new ActionXrefsData();
        if(!unit.prepareExecution(new ActionContext(unit, Actions.QUERY_XREFS, item.getItemId(), null), data)) {
            return null;
        }
        List<String> addresses = data.getAddresses();
        return index >= 0 && index < addresses.size() ? addresses.get(index) : null;
    }
}
