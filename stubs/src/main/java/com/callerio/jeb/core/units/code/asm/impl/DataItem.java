// Stand-in for the analysis engine: a data item of a native unit, from an object symbol.
package com.callerio.jeb.core.units.code.asm.impl;

import com.callerio.jeb.core.units.code.asm.items.DataHints;
import com.callerio.jeb.core.units.code.asm.items.INativeDataItem;

class DataItem implements INativeDataItem {
    final long address;
    private final long size;
    private final String name;
    private DataHints hints;

    DataItem(long address, long size, String name) {
        this.address = address;
        this.size = size;
        this.name = name;
    }

    @Override
    public long getMemoryAddress() {
        return address;
    }

    @Override
    public long getMemorySize() {
        return size;
    }

    @Override
    public String getLabel() {
        return name;
    }

    @Override
    public DataHints getHints(boolean create) {
        if(hints == null && create) {
            hints = new DataHints();
        }
        return hints;
    }
}
