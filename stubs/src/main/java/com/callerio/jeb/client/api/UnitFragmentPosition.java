// Stand-in for the client API: where the caret of a unit fragment is: the fragment, its unit, its
// document, the item and the address there.
package com.callerio.jeb.client.api;

import com.callerio.jeb.core.output.IGenericDocument;
import com.callerio.jeb.core.output.IItem;
import com.callerio.jeb.core.units.IUnit;

public class UnitFragmentPosition {
    private final IUnitFragment fragment;
    private final IUnit unit;
    private final IGenericDocument doc;
    private final IItem item;
    private final String address;

    /**
     * @param item the item at the caret, or null
     * @param address the address at the caret, or null
     */
    public UnitFragmentPosition(IUnitFragment fragment, IUnit unit, IGenericDocument doc, IItem item, String address) {
        this.fragment = fragment;
        this.unit = unit;
        this.doc = doc;
        this.item = item;
        this.address = address;
    }

    public IUnitFragment getFragment() {
        return fragment;
    }

    public IUnit getUnit() {
        return unit;
    }

    public IGenericDocument getDoc() {
        return doc;
    }

    public IItem getItem() {
        return item;
    }

    public String getAddress() {
        return address;
    }
}
