package com.callerio.jeb.rcpclient.parts.units;

/**
 * The view of a unit, which holds the unit's fragments.
 */
public interface IRcpUnitView {
}
