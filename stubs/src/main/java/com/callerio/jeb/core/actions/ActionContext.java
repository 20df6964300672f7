// Stand-in for the analysis engine: what an action applies to: a unit, and an item of it or an
// address.
package com.callerio.jeb.core.actions;

import com.callerio.jeb.core.units.IInteractiveUnit;

public class ActionContext {
    private final IInteractiveUnit unit;
    private final int actionId;
    private final long itemId;
    private final String address;

    /**
     * @param actionId one of {@link Actions}
     * @param itemId the item, or 0 to go by the address
     */
    public ActionContext(IInteractiveUnit unit, int actionId, long itemId, String address) {
        this.unit = unit;
        this.actionId = actionId;
        this.itemId = itemId;
        this.address = address;
    }

    public IInteractiveUnit getUnit() {
        return unit;
    }

    public int getActionId() {
        return actionId;
    }

    public long getItemId() {
        return itemId;
    }

    public String getAddress() {
        return address;
    }
}
