// Stand-in for the analysis engine: what the user tells of a data item: how an address stored in it
// is to be read.
package com.callerio.jeb.core.units.code.asm.items;

public class DataHints {
    private int addressCalculationHint;

    /** 0 for none, 1 for an absolute address, 2 for one relative to the image base (RVA). */
    public int getAddressCalculationHint() {
        return addressCalculationHint;
    }

    public void setAddressCalculationHint(int addressCalculationHint) {
        this.addressCalculationHint = addressCalculationHint;
    }
}
