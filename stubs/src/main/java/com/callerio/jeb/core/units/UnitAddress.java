// Stand-in for the analysis engine: an address in a unit.
package com.callerio.jeb.core.units;

public class UnitAddress<T extends IUnit> {
    private final T unit;
    private final String address;

    public UnitAddress(T unit, String address) {
        this.unit = unit;
        this.address = address;
    }

    public T getUnit() {
        return unit;
    }

    public String getAddress() {
        return address;
    }
}
