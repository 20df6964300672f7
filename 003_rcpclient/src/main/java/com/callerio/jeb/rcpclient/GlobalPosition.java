/*
 * Holds one entry of the position history: a part id, a fragment index, an item id and a unit
 * position. Equality compares the unit by identity and the address and extra by value. Two entries
 * built separately at the same place are therefore equal. hashCode uses only fields that equals
 * also compares, which keeps the two consistent.
 */
package com.callerio.jeb.rcpclient;

import com.callerio.jeb.core.units.IUnit;

import java.util.Objects;

/**
 * A position the user was at in the client's views: the part and its fragment showing it, the item
 * there, and the position in the unit.
 */
public class GlobalPosition {
    private String partId;
    private int fragmentIndex;
    private long itemId;
    private UnitPosition position;

    /**
     * @param itemId id of the item at the position, 0 for none
     */
    public GlobalPosition(String partId, int fragmentIndex, long itemId, UnitPosition position) {
        this.partId = partId;
        this.fragmentIndex = fragmentIndex;
        this.itemId = itemId;
        this.position = position;
    }

    public String getPartId() {
        return partId;
    }

    public int getFragmentIndex() {
        return fragmentIndex;
    }

    public UnitPosition getPosition() {
        return position;
    }

    /**
     * Throws NullPointerException when the position was built as null.
     */
    public IUnit getUnit() {
        return position.getUnit();
    }

    /**
     * Positions are equal when they are at the same place of the same fragment.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof GlobalPosition)) {
            return false;
        }
        GlobalPosition o = (GlobalPosition)obj;
        // A null position equals only another null position; a non-null one needs the same unit
        // object, and equal address and extra.
        return Objects.equals(partId, o.partId) && fragmentIndex == o.fragmentIndex && itemId == o.itemId
                && (position == null ? o.position == null
                        : o.position != null && position.getUnit() == o.position.getUnit()
                                && Objects.equals(position.getAddress(), o.position.getAddress())
                                && Objects.equals(position.getExtra(), o.position.getExtra()));
    }

    @Override
    public int hashCode() {
        // The unit and the extra are left out of the hash. Equal positions still hash alike
        // because they share the address. Example: same part, fragment 0, item 0 and address, but
        // different extras: same hash, not equal.
        return Objects.hash(partId, fragmentIndex, itemId, position == null ? null : position.getAddress());
    }
}
