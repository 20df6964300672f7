/*
 * Lists the internal routines of a native unit, with their name and address, for the user to pick
 * one.
 */
package com.callerio.jeb.rcpclient.dialogs.nativecode;

import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.code.asm.items.INativeMethodItem;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * The routines of a native unit, by name and address; one is chosen.
 */
public class NativeRoutineChooserDialog extends NativeChooserDialog<INativeMethodItem> {
    private INativeCodeUnit<?> unit;

    public NativeRoutineChooserDialog(Shell parent, INativeCodeUnit<?> unit) {
        super(parent, "Select a routine", new String[] {"Name", "Address"});
        this.unit = unit;
    }

    @Override
    protected List<? extends INativeMethodItem> getElements() {
        return unit.getInternalMethods();
    }

    @Override
    protected String getCell(INativeMethodItem routine, int column) {
        // Column 0 gives the name and every other index the address, matching the two headers.
        return column == 0 ? routine.getName() : routine.getAddress();
    }
}
