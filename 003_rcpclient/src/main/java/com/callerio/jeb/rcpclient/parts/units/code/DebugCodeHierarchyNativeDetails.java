/*
 * Adds two columns to the native code hierarchy details for each routine: a "Height" giving the
 * span from the first to the end address of its CFG, and the mnemonic of the instruction at the
 * CFG entry. On ARM a "Mode" column follows "Size", so the labels, widths, column count and
 * hex-ordering flags each come in a 5-entry and a 6-entry form. column() shifts logical indices
 * past that extra column, and getStringAt renders Height and First insn itself, leaving every
 * other column to the parent class.
 */
package com.callerio.jeb.rcpclient.parts.units.code;

import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.code.ICodeItem;
import com.callerio.jeb.core.units.code.IInstruction;
import com.callerio.jeb.core.units.code.asm.cfg.CFG;
import com.callerio.jeb.core.units.codeobject.ProcessorType;

/**
 * A custom version of {@link CodeHierarchyNativeDetails} that displays the block
 * address and size, as well as the first instruction mnemonics.
 */
public class DebugCodeHierarchyNativeDetails extends CodeHierarchyNativeDetails {

    public DebugCodeHierarchyNativeDetails(INativeCodeUnit<?> nativeUnit) {
        super(nativeUnit);
    }

    @Override
    public String[] getColumnLabels() {
        String[] result = new String[] { "Name", "Address", "Size", "Height", "First insn" };
        ProcessorType procType = getNativeUnit().getProcessor().getType();
        if(procType == ProcessorType.ARM)
            result = new String[] { "Name", "Address", "Size", "Mode", "Height", "First insn" };
        return result;
    }

    @Override
    public int[] getColumnWidths() {
        ProcessorType procType = getNativeUnit().getProcessor().getType();
        int[] result = new int[] { 150, 100, 60, 60, 60 };
        if(procType == ProcessorType.ARM)
            result = new int[] { 150, 100, 60, 60, 60, 60 };
        return result;
    }

    @Override
    public int getColumnSize() {
        return getProcType() == ProcessorType.ARM ? 6 : 5;
    }

    // ARM has an extra "Mode" column, shifting the following columns by one
    private int column(int index) {
        // For example, Height is logical index 3: it stays at key 3 on other processors but
        // becomes key 4 on ARM, matching the label arrays.
        return index + (getProcType() == ProcessorType.ARM ? 1 : 0);
    }

    @Override
    protected String getStringAt(ICodeItem item, CFG<? extends IInstruction> cfg, int key) {
        if(key == column(4)) {
            IInstruction insn = cfg.getInstruction(cfg.getEntryAddress());
            if(insn == null)
                return null;
            return insn.getMnemonic();
        }
        if(key == column(3)) {
            // Height is the raw address span of the CFG, which can differ from its effective size
            // when the blocks are not contiguous.
            long height = cfg.getEndAddress() - cfg.getFirstAddress();
            // The cell is left empty when the span equals the effective size, so only routines
            // whose span and size differ show a value.
            if(height == cfg.getEffectiveSize())
                return null;
            // Printed as uppercase hex with an "h" suffix; a span of 26 bytes shows as "1Ah".
            return Long.toHexString(height).toUpperCase() + "h";
        }
        return super.getStringAt(item, cfg, key);
    }

    /**
     * Manually define which columns use hexadecimal ordering: name, address, size, etc.
     */
    @Override
    public boolean[] useHexadecimalOrdering() {
        // Flags are per column, in display order: on ARM the Mode column (index 3) and First insn
        // are compared as text, while Height shifts to index 4 and keeps hex ordering.
        return getProcType() == ProcessorType.ARM ? new boolean[] { true, true, true, false, true, false }
                : new boolean[] { true, true, true, true, false };
    }
}
