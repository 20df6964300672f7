/*
 * Holds a unit, an address in it and an optional extra value, all fixed at construction: there are
 * no setters, so a position can be passed around and read back unchanged.
 */
package com.callerio.jeb.rcpclient;

import com.callerio.jeb.core.units.IUnit;

/**
 * A position in a unit: an address, and what tells more precisely where it is in the view of that
 * address.
 */
public class UnitPosition {
    private IUnit unit;
    private String address;
    private Object extra;

    /**
     * @param extra may be null
     */
    public UnitPosition(IUnit unit, String address, Object extra) {
        this.unit = unit;
        this.address = address;
        this.extra = extra;
    }

    public IUnit getUnit() {
        return unit;
    }

    public String getAddress() {
        return address;
    }

    public Object getExtra() {
        return extra;
    }
}
