// Stand-in for the analysis engine: a constant string of the code unit.
package com.callerio.jeb.core.units.code.impl;

import com.callerio.jeb.core.units.code.android.dex.IDexString;

class CString implements IDexString {
    private final long itemId;
    private final String value;
    String address;
    boolean loaded;

    CString(long itemId, String value) {
        this.itemId = itemId;
        this.value = value;
    }

    @Override
    public long getItemId() {
        return itemId;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public Boolean getHintUsedAsImmediate() {
        return loaded;
    }

    @Override
    public String toString() {
        return value;
    }
}
