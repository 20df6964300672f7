/*
 * Lists the types held by a native unit's type manager, with name and size, for the user to pick
 * one.
 */
package com.callerio.jeb.rcpclient.dialogs.nativecode;

import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.code.asm.type.INativeType;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * The types of a native unit, by name and size in bytes; one is chosen.
 */
public class NativeTypeChooserDialog extends NativeChooserDialog<INativeType> {
    private INativeCodeUnit<?> unit;

    public NativeTypeChooserDialog(Shell parent, INativeCodeUnit<?> unit) {
        super(parent, "Select a type", new String[] {"Name", "Size"});
        this.unit = unit;
    }

    @Override
    protected List<INativeType> getElements() {
        return unit.getTypeManager().getTypes();
    }

    @Override
    protected String getCell(INativeType type, int column) {
        // Column 0 gives the name, and any other index the size as a decimal string, such as "4"
        // for a size of 4.
        return column == 0 ? type.getName() : Integer.toString(type.getSize());
    }
}
