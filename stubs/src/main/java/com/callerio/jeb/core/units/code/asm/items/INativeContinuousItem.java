// Stand-in for the analysis engine: an item that takes a run of bytes of a native unit's memory:
// an instruction or a data item.
package com.callerio.jeb.core.units.code.asm.items;

public interface INativeContinuousItem {
    /** Written as hex digits and 'h' ("4010h"). */
    default String getAddress() {
        return String.format("%Xh", getMemoryAddress());
    }

    long getMemoryAddress();

    long getMemorySize();

    /** The name of the symbol at the item, null if there is none. */
    String getLabel();
}
