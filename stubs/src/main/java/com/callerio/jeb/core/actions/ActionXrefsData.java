// Stand-in for the analysis engine: the places that refer to an item.
package com.callerio.jeb.core.actions;

import java.util.ArrayList;
import java.util.List;

public class ActionXrefsData implements IActionData {
    private final List<String> addresses = new ArrayList<>();
    private final List<String> details = new ArrayList<>();

    /**
     * @param address where the reference is
     * @param detail what kind of reference it is, such as "call", "read", "write", "type"
     */
    public void addReference(String address, String detail) {
        addresses.add(address);
        details.add(detail);
    }

    /** The addresses of the references, in the order of the unit's code. */
    public List<String> getAddresses() {
        return addresses;
    }

    /** For each address, the kind of reference. */
    public List<String> getDetails() {
        return details;
    }
}
