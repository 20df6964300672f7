/*
 * Jumps from a row in a list view to the matching address in a unit part. The double-click
 * listener reads the address the fragment marks as active and passes it to navigate. navigate then
 * finds or opens the part, focuses it and asks the part's manager to show the address.
 */
package com.callerio.jeb.rcpclient.parts;

import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.code.IDecompilerUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.extensions.viewers.FilteredTableViewer;
import com.callerio.jeb.rcpclient.parts.units.AbstractUnitFragment;


/**
 * Goes to the addresses of a unit, from a fragment whose rows hold them.
 */
public class AddressNavigator {
    private IRcpClientContext context;
    private IUnit unit;
    private AbstractUnitFragment<?> fragment;

    public AddressNavigator(IRcpClientContext context, IUnit unit, AbstractUnitFragment<?> fragment) {
        this.context = context;
        this.unit = unit;
        this.fragment = fragment;
    }

    public AddressNavigator(IRcpClientContext context, IUnit unit) {
        this(context, unit, null);
    }

    /**
     * A double-click (or Enter) on a row of the viewer goes to the fragment's active address.
     */
    public void addDefaultListeners(FilteredTableViewer viewer) {
        viewer.addDoubleClickListener(e -> {
            // The address is read when the click happens, not when the listener is added, so it
            // follows whichever row is current; a null address means there is nothing to show, and
            // the click is ignored.
            String address = fragment.getActiveAddress();
            if(address != null) {
                navigate(address);
            }
        });
    }

    /**
     * Shows the address in a part of the unit, which is opened if none shows the unit. The
     * addresses of a decompiler are those of its code unit, which is shown instead.
     *
     * @return true if the part shows the address
     */
    public boolean navigate(String address) {
        PartManager pm = context.getPartManager();
        IUnit target = unit instanceof IDecompilerUnit ? ((IDecompilerUnit)unit).getCodeUnit() : unit;
        IMPart part = pm.getOrCreatePart(target);
        // Focusing before asking for the address makes this the active part and, through
        // PartManager.onFocus, records the position left in the previous unit part.
        pm.focus(part);
        // Passing true for keepPreviousPosition also records the position left inside this same
        // part when the address changes.
        return pm.getUnitPartManager(part).setActiveAddress(address, null, true, true);
    }
}
