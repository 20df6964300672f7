// Stand-in for the analysis engine: how precise an address made from a position must be.
package com.callerio.jeb.core.output;

public enum AddressConversionPrecision {
    /** The address of the enclosing item (a method rather than a place in it). */
    COARSE,
    DEFAULT,
    /** The most precise address. */
    FINE
}
