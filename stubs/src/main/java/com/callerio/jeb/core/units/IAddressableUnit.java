// Stand-in for the analysis engine: a unit whose contents have addresses.
package com.callerio.jeb.core.units;

import java.util.List;
import java.util.function.Predicate;

public interface IAddressableUnit extends IUnit {
    /**
     * The addresses of the unit's named items.
     * 
     * @param max at most this many; -1 for all
     * @param filter keeps the addresses it accepts; null keeps all
     */
    List<String> getWellKnownAddresses(int max, Predicate<String> filter);

    /** The name of what is at an address, or null. */
    String getAddressLabel(String address);
}
