// Stand-in for the analysis engine: a data item of a native unit: an object symbol of the ELF file
// (a variable, a constant), its bytes in the unit's memory.
package com.callerio.jeb.core.units.code.asm.items;

public interface INativeDataItem extends INativeContinuousItem {
    /** @param create true to create them if there are none; else null if there are none */
    DataHints getHints(boolean create);
}
